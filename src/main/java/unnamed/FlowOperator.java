/*
 * Base for flow operators that wrap an upstream Flow and supply one abstract doCollect. Both
 * collection entry points inherited from FlowBase end up calling doCollect. collectTo wraps the
 * producer scope's channel in a ChannelForwarder. collectWithContext, only when capacity is -3,
 * tries to run doCollect in the caller's context or in a merged context that keeps the same
 * interceptor, and otherwise hands off to the superclass. Every path passes on the suspension
 * marker unchanged and turns any other result into Unit.
 */
package unnamed;

import java.util.Objects;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.flow.Flow;

public abstract class FlowOperator extends FlowBase {

    public final Flow upstream;

    public FlowOperator(int capacity, BufferOverflow onBufferOverflow, CoroutineContext context, Flow upstream) {
        super(context, capacity, onBufferOverflow);
        this.upstream = upstream;
    }

    public abstract Object doCollect(FlowCollector flowCollector, Continuation continuation);

    @Override
    public final Object collectTo(ProducerScope scope, Continuation continuation) {
        Object object = doCollect(new ChannelForwarder(scope), continuation);
        // Only the suspension marker is passed through; a finished doCollect reports Unit whatever
        // it returned.
        return object == CoroutineSingletons.COROUTINE_SUSPENDED ? object : Unit.INSTANCE;
    }

    @Override
    public final Object collectWithContext(FlowCollector flowCollector, Continuation continuation) {
        // Other capacities skip both shortcuts and fall through to the superclass path at the end.
        if (capacity == -3) {
            CoroutineContext coroutineContext = continuation.getContext();
            // When the fold over the operator's context yields false, that context is simply added
            // to the caller's; otherwise the two are merged by ContextMerger.
            var newContext = !(Boolean) context.fold(Boolean.FALSE, new CopyableElementCheck(4)) ? coroutineContext.plus(context) : ContextMerger.merge(coroutineContext, context, false);

            // An unchanged context means doCollect can run directly in the caller's coroutine.
            if (Objects.equals(newContext, coroutineContext)) {
                Object object = doCollect(flowCollector, continuation);
                return object == CoroutineSingletons.COROUTINE_SUSPENDED ? object : Unit.INSTANCE;
            }

            // Same key element in both contexts: collect in the new context without dispatching
            if (Objects.equals(newContext.get(ContinuationInterceptor.Key), coroutineContext.get(ContinuationInterceptor.Key))) {
                // Collectors already feeding a channel are used as they are; any other is wrapped
                // together with the caller's context.
                FlowCollector input = flowCollector instanceof ChannelForwarder || flowCollector instanceof ChannelCollector
                        ? flowCollector
                        : new ContextPreservingCollector(flowCollector, coroutineContext);

                var suspendLambda = new CollectTask(this, null, 5);

                Object object = FlowLauncher.runInContext(newContext, input, ThreadContextHelper.captureState(newContext), suspendLambda, continuation);

                return object == CoroutineSingletons.COROUTINE_SUSPENDED ? object : Unit.INSTANCE;
            }
        }

        // Reached when capacity is not -3 or when the merged context changes the interceptor.
        Object object = super.collectWithContext(flowCollector, continuation);
        return object == CoroutineSingletons.COROUTINE_SUSPENDED ? object : Unit.INSTANCE;
    }

    @Override
    public final String toString() {
        return upstream + " -> " + super.toString();
    }

}
