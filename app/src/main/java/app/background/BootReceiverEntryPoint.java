/*
 * Hilt entry point tied to BootReceiver, installed in the application-wide singleton component.
 */
package app.background;

import com.altenex.app.worker.BootReceiver;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * It declares no methods, so it exposes no bindings.
 */
@InstallIn(SingletonComponent.class)
@OriginatingElement(
    topLevelClass = BootReceiver.class
)
@GeneratedEntryPoint
public interface BootReceiverEntryPoint {
}
