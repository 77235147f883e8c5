/*
 * Plain JUnit tests of the small types: the config lines ConfigLineAppender writes for each kind,
 * the comparison and texts of MustReturnMatcher, the refusal and bindings of TypeRegistrar, and
 * the Defaults holder.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class SmallTypesTest {
    private fun line(kind: Int, value: Any?) = StringBuilder().also { ConfigLineAppender(kind, it).accept(value) }.toString()

    @Test
    fun configLineAppenderWritesTheLineOfItsKind() {
        assertEquals("ListenPort = 51820\n", line(4, 51820))
        assertEquals("PreSharedKey = AQID\n", line(22, PresharedKey(byteArrayOf(1, 2, 3))))
        // Kind 20 puts no space after the equals sign, unlike kinds 4 and 22.
        assertEquals("Endpoint =10.0.0.1:51820\n", line(20, Endpoint("10.0.0.1", 51820)))
        assertEquals(" @5", line(12, 5))
        try {
            // A string given to kind 4 must fail with ClassCastException.
            line(4, "51820")
            fail()
        } catch (e: ClassCastException) {
        }
    }

    @Test
    fun mustReturnMatcherComparesTheResultWithTheResolvedValue() {
        // The NodeMatcher resolves to the call's receiver, so a match needs the result to be that
        // same receiver.
        val matcher = object : MustReturnMatcher("this", NodeMatcher { it.receiver }) {}
        val receiver = Any()
        assertEquals("must return this", matcher.description)
        assertTrue(matcher.matches(MatchContext(receiver, receiver)))
        assertFalse(matcher.matches(MatchContext(receiver, "other")))
        assertEquals("must return this, but returned other", matcher.describeMismatch(MatchContext(receiver, "other")))
    }

    @Test
    fun typeRegistrarBindsMessageAndEncodesNothing() {
        try {
            TypeRegistrar.INSTANCE.encode("input", Any())
            fail()
        } catch (e: UnsupportedOperationException) {
            assertTrue(e.message!!.endsWith("input"))
        }
        val bindings = Registry.BINDINGS.filter { it.key == Message::class.java }
        // Exactly ids 1 to 8, in order, must be bound to Message.
        assertEquals((1..8).toList(), bindings.map { it.value.id })
        assertTrue(bindings.all { it.value.mode == CodecMode.DEFAULT })
    }

    @Test
    fun defaultsHoldsAnEmptyRegistry() {
        assertTrue(Defaults.EMPTY is EmptyRegistry)
        assertTrue(ConstantsHolder.INSTANCE is ConstantsHolder)
    }
}
