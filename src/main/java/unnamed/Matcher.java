/*
 * Checks a MatchContext and describes itself and, on failure, the mismatch.
 */
package unnamed;

public interface Matcher {

    String getDescription();

    boolean matches(MatchContext context);

    String describeMismatch(MatchContext context);

}
