package unnamed;

/** Resolves the value that a matcher expects from what the match sees. */
public interface NodeMatcher {

    Object resolve(MatchSource source);

}
