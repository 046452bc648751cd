/*
 * Hilt entry point tied to ReminderAlarmReceiver, installed in the application-wide singleton
 * component.
 */
package app.background;

import com.altenex.app.worker.ReminderAlarmReceiver;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * The interface body is empty, so it exposes no bindings.
 */
@InstallIn(SingletonComponent.class)
@OriginatingElement(
    topLevelClass = ReminderAlarmReceiver.class
)
@GeneratedEntryPoint
public interface ReminderAlarmReceiverEntryPoint {
}
