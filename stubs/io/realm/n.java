package io.realm;

/**
 * Stand-in for the field-accessor interface that Realm generates for the UserProfile model (shrunk
 * name kept, as the model implements it): age, gender, level, userName, displayName, photoUrl and
 * bio setters; userName, gender, displayName, level, photoUrl, bio and age getters.
 */
public interface n {
    void b(short age);

    void c(byte gender);

    void d(byte level);

    void e(String userName);

    void f(String displayName);

    void g(String photoUrl);

    String h();

    void h(String bio);

    byte i();

    String j();

    byte k();

    String l();

    String m();

    short n();
}
