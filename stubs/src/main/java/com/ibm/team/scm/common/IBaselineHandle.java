// Stand-in for the host: a handle on a baseline.
package com.ibm.team.scm.common;

public interface IBaselineHandle extends IContextHandle {
}
