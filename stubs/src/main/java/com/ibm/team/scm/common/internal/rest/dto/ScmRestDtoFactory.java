// Stand-in for the host: creates the SCM REST data objects.
package com.ibm.team.scm.common.internal.rest.dto;

public final class ScmRestDtoFactory {

    public static final ScmRestDtoFactory eINSTANCE = new ScmRestDtoFactory();

    private ScmRestDtoFactory() {
    }

    public ChangeDTO createChangeDTO() {
        return new ChangeDTO();
    }
}
