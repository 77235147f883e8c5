package unnamed;

public final class MismatchFormatter {

    private MismatchFormatter() {
    }

    /** Names what the matcher expected and what the call returned. */
    public static String format(Matcher matcher, MatchContext context) {
        return matcher.getDescription() + ", but returned " + context.result;
    }

}
