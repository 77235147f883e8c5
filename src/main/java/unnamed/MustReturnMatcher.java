/*
 * Matcher that passes when the context's result equals the value valueMatcher resolves from the
 * same context. A keyword of "null" gives the description "must return null".
 */
package unnamed;

import java.util.Objects;

public abstract class MustReturnMatcher implements Matcher {

    public final NodeMatcher valueMatcher;
    public final String description;

    public MustReturnMatcher(String keyword, NodeMatcher valueMatcher) {
        this.valueMatcher = valueMatcher;
        description = "must return ".concat(keyword);
    }

    @Override
    public final String getDescription() {
        return description;
    }

    @Override
    public final boolean matches(MatchContext context) {
        // Objects.equals makes a null result match a null resolved value.
        return Objects.equals(context.result, valueMatcher.resolve(MatchSource.from(context)));
    }

    @Override
    public final String describeMismatch(MatchContext context) {
        return MismatchFormatter.format(this, context);
    }

}
