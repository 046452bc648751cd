package app.di;

import app.background.BootReceiverEntryPoint;
import app.background.ReminderAlarmReceiverEntryPoint;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The boot and reminder-alarm receivers reach app-wide bindings by casting the app component to
 * their entry points. Those interfaces must stay listed here.
 */
public abstract class SingletonComponentBase implements ApplicationEntryPoint, BootReceiverEntryPoint, ReminderAlarmReceiverEntryPoint, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
}
