/*
 * Appends one line of configuration text for a value to a shared StringBuilder. The integer kind
 * fixed at construction picks both the key label and the cast applied to the value. Most kinds
 * write "Key = value" and a newline, while kind 12 and every unlisted kind write " @" plus the
 * value with no newline, extending the current line.
 */
package unnamed;

import java.util.function.Consumer;

public final class ConfigLineAppender implements Consumer {

    public final int kind;
    public final StringBuilder builder;

    public ConfigLineAppender(int kind, StringBuilder builder) {
        this.kind = kind;
        this.builder = builder;
    }

    @Override
    public final void accept(Object x) {
        // The cast in each case must match the kind; a value of another type throws
        // ClassCastException before anything is appended. A null Integer, String or Boolean
        // resolves to append(Object) and is written as "null".
        switch (kind) {
            // Any kind without its own case, such as 23 or -1, lands here and treats the value as
            // an Endpoint.
            default -> this.builder.append(" @").append((Endpoint) x);
            case 20 -> this.builder.append("Endpoint =").append((Endpoint) x).append('\n');
            // The key is written through asString(), not through the object's toString().
            case 22 -> this.builder.append("PreSharedKey = ").append(((PresharedKey) x).asString()).append('\n');
            case 21 -> this.builder.append("PersistentKeepalive = ").append((Integer) x).append('\n');
            case 4 -> this.builder.append("ListenPort = ").append((Integer) x).append('\n');
            case 5 -> this.builder.append("MTU = ").append((Integer) x).append('\n');
            case 6 -> this.builder.append("Jc = ").append((Integer) x).append('\n');
            case 7 -> this.builder.append("Jmin = ").append((Integer) x).append('\n');
            case 8 -> this.builder.append("Jmax = ").append((Integer) x).append('\n');
            case 9 -> this.builder.append("S1 = ").append((Integer) x).append('\n');
            case 10 -> this.builder.append("S2 = ").append((Integer) x).append('\n');
            case 11 -> this.builder.append("S3 = ").append((Integer) x).append('\n');
            // Unlike the other Integer kinds, this appends no key and no newline, so the number
            // continues whatever line is being built.
            case 12 -> this.builder.append(" @").append((Integer) x);
            case 13 -> this.builder.append("S4 = ").append((Integer) x).append('\n');
            case 14 -> this.builder.append("H1 = ").append((String) x).append('\n');
            case 15 -> this.builder.append("H2 = ").append((String) x).append('\n');
            case 16 -> this.builder.append("H3 = ").append((String) x).append('\n');
            case 17 -> this.builder.append("H4 = ").append((String) x).append('\n');
            case 18 -> this.builder.append("I1 = ").append((String) x).append('\n');
            case 19 -> this.builder.append("I2 = ").append((String) x).append('\n');
            case 0 -> this.builder.append("I3 = ").append((String) x).append('\n');
            case 1 -> this.builder.append("I4 = ").append((String) x).append('\n');
            case 2 -> this.builder.append("I5 = ").append((String) x).append('\n');
            case 3 -> this.builder.append("DomainBlockingEnabled = ").append((Boolean) x).append('\n');
        }
    }

}
