package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's RealmList: a model's list of linked objects, a plain ArrayList here.
 */
public class RealmList<E> extends ArrayList<E> {
}
