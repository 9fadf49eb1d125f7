// Stand-in for the host: work that a service runs inside a repository transaction.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface ITransactionRunnable<T> {

    T run() throws TeamRepositoryException;
}
