// Stand-in for the platform's request context: the user that a run or call acts for.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String userId;
    private final String traceId = java.util.UUID.randomUUID().toString().replace("-", "");

    public RequestContext(String userId) {
        this.userId = userId;
    }

    /** The context of this thread, set on it if it had none. */
    public static RequestContext getOrCreate() {
        if (CURRENT.get() == null) {
            CURRENT.set(get());
        }
        return CURRENT.get();
    }

    public String getTraceId() {
        return traceId;
    }

    /** The context of this thread; without one set, the user named by the system property kd.user.id. */
    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context != null ? context : new RequestContext(System.getProperty("kd.user.id", "1"));
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }
}
