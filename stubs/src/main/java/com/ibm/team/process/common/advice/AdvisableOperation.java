// Stand-in for the host: an operation that process advisors are run on before it happens.
package com.ibm.team.process.common.advice;

public interface AdvisableOperation {

    /** The operation's data, such as a DeliverOperationData for a deliver. */
    Object getOperationData();
}
