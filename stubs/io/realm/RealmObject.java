package io.realm;

/**
 * Stand-in for Realm's RealmObject: the base class of the stored models; the stand-in store keeps
 * the model objects themselves, so it adds nothing.
 */
public abstract class RealmObject {
}
