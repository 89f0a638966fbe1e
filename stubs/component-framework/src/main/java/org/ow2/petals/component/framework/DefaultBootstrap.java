/*
 * Stand-in for the component framework's bootstrap: a component needs nothing at installation.
 */
package org.ow2.petals.component.framework;

import javax.jbi.component.Bootstrap;
import javax.jbi.component.InstallationContext;
import javax.management.ObjectName;

public class DefaultBootstrap implements Bootstrap {

    public void init(final InstallationContext installationContext) {
    }

    public void onInstall() {
    }

    public void onUninstall() {
    }

    public void cleanUp() {
    }

    public ObjectName getExtensionMBeanName() {
        return null;
    }
}
