// Stand-in for the platform's message queue factory: in-process queues by region and name; what is
// published stays on its queue until it is taken.
package kd.bos.mq;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, BlockingQueue<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        BlockingQueue<Object> messages = queue(region, queue);
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                messages.add(message);
            }

            @Override
            public void close() {
            }
        };
    }

    /** The queue's messages, in the order they were published. */
    public BlockingQueue<Object> queue(String region, String queue) {
        return queues.computeIfAbsent(region + "/" + queue, key -> new LinkedBlockingQueue<>());
    }
}
