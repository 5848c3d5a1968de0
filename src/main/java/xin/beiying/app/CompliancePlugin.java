/*
 * Registers an empty Capacitor plugin named Compliance, with no methods.
 */
package xin.beiying.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Compliance")
public class CompliancePlugin extends Plugin {
}
