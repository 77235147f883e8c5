package unnamed;

/** What a NodeMatcher resolves its value from: the receiver of the call. */
public final class MatchSource {

    public final Object receiver;

    private MatchSource(Object receiver) {
        this.receiver = receiver;
    }

    public static MatchSource from(MatchContext context) {
        return new MatchSource(context.receiver);
    }

}
