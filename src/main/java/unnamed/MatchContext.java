package unnamed;

/** One call under a matcher: the receiver it was made on and the result it returned. */
public final class MatchContext {

    public final Object receiver;
    public final Object result;

    public MatchContext(Object receiver, Object result) {
        this.receiver = receiver;
        this.result = result;
    }

}
