package io.realm;

/**
 * Stand-in for Realm's RealmConfiguration: keeps the schema version. The stand-in store lives in
 * memory, so there is never an old database to migrate or delete.
 */
public class RealmConfiguration {
    private final long schemaVersion;

    private RealmConfiguration(Builder builder) {
        schemaVersion = builder.schemaVersion;
    }

    public static class Builder {
        private long schemaVersion;

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
