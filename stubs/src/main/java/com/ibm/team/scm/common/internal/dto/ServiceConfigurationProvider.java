// Stand-in for the host: names a configuration: a component in a workspace, or a baseline.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;

public final class ServiceConfigurationProvider {

    public static final Factory FACTORY = new Factory();

    private final ConfigurationHandle configuration;

    private ServiceConfigurationProvider(ConfigurationHandle configuration) {
        this.configuration = configuration;
    }

    /** The configuration that the provider names. */
    public ConfigurationHandle getConfiguration() {
        return configuration;
    }

    public static final class Factory {

        private Factory() {
        }

        public ServiceConfigurationProvider create(IWorkspaceHandle workspace, IComponentHandle component) {
            return new ServiceConfigurationProvider(ConfigurationHandle.forWorkspace(workspace, component));
        }

        public ServiceConfigurationProvider create(IBaselineHandle baseline) {
            return new ServiceConfigurationProvider(ConfigurationHandle.forBaseline(baseline));
        }
    }
}
