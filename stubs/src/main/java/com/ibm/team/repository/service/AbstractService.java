// Stand-in for the host: the base class the host gives every service it creates.
package com.ibm.team.repository.service;

import java.util.function.Function;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Gives a service the other services, a logger and transactions. The host sets the registry that
 * getService answers from with {@link #setServiceRegistry(Function)}.
 * <p>
 * Transaction states, as bits for {@link #checkValidTransaction(int)}: 1 = no transaction,
 * 2 = inside a read-only transaction, 4 = inside a read-write transaction.
 */
public abstract class AbstractService {

    private static final int NO_TRANSACTION = 1;
    private static final int READ_ONLY_TRANSACTION = 2;
    private static final int READ_WRITE_TRANSACTION = 4;

    private static volatile Function<Class<?>, Object> serviceRegistry;

    /** The transaction state of the calling thread; shared by all services, as the host's is. */
    private static final ThreadLocal<Integer> TRANSACTION_STATE = ThreadLocal.withInitial(() -> NO_TRANSACTION);

    /** Sets the host's registry: the registered service for an interface, or null when there is none. */
    public static void setServiceRegistry(Function<Class<?>, Object> registry) {
        serviceRegistry = registry;
    }

    /** The service registered for the given interface. */
    public <T> T getService(Class<T> serviceInterface) {
        Function<Class<?>, Object> registry = serviceRegistry;
        Object service = registry == null ? null : registry.apply(serviceInterface);
        if (service == null)
            throw new IllegalStateException("No service registered for " + serviceInterface.getName()); //$NON-NLS-1$
        return serviceInterface.cast(service);
    }

    public Log getLog() {
        return new Log(getClass().getName());
    }

    /**
     * Runs the runnable in a transaction and returns its result. A call made inside a transaction
     * joins it. The exceptions of the runnable pass through.
     */
    protected <T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException {
        int previous = TRANSACTION_STATE.get();
        if (previous == NO_TRANSACTION)
            TRANSACTION_STATE.set(readOnly ? READ_ONLY_TRANSACTION : READ_WRITE_TRANSACTION);
        try {
            return runnable.run();
        } finally {
            TRANSACTION_STATE.set(previous);
        }
    }

    /** Throws when the calling thread's transaction state is not one of the given state bits. */
    protected void checkValidTransaction(int allowedStates) throws TeamRepositoryException {
        int state = TRANSACTION_STATE.get();
        if ((allowedStates & state) == 0)
            throw new TeamRepositoryException("Call not allowed in transaction state " + state //$NON-NLS-1$
                    + " (allowed: " + allowedStates + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
