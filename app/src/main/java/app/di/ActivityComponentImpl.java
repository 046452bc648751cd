package app.di;

import builders.FragmentComponentBuilderImpl;
import com.altenex.app.ui.MainActivity;
import views.ViewComponentBuilderImpl;

import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;

import dagger.internal.LazyClassKeyMap;
import dagger.internal.MapBuilder;
import java.util.Map;

/**
 * Activity-level component. It passes itself as the parent when building fragment components, and
 * its view-model keys pair with the view-model component's map.
 */
public final class ActivityComponentImpl extends ActivityComponentBase {

    public final AppComponent singletonComponent;
    public final ActivityRetainedComponentImpl activityRetainedComponent;
    public final ActivityComponentImpl component = this;

    public ActivityComponentImpl(AppComponent singletonComponent,
            ActivityRetainedComponentImpl activityRetainedComponent) {
        this.singletonComponent = singletonComponent;
        this.activityRetainedComponent = activityRetainedComponent;
    }

    @Override
    public final FragmentComponentBuilder fragmentComponentBuilder() {
        return new FragmentComponentBuilderImpl(
                singletonComponent, activityRetainedComponent, component);
    }

    @Override
    public final void injectMainActivity(MainActivity activity) {
        activity.prefs = singletonComponent.prefsProvider.get();
        activity.contentChannel = singletonComponent.contentChannelProvider.get();
        activity.updateInstaller = singletonComponent.updateInstallerProvider.get();
    }

    @Override
    public final ViewComponentBuilder viewComponentBuilder() {
        return new ViewComponentBuilderImpl();
    }

    /**
     * These keys must match the keys in ViewModelComponentImpl.getHiltViewModelMap(). A view model
     * whose key is missing here is not created through the Hilt factory.
     */
    @Override
    public final Map getViewModelKeys() {
        MapBuilder<String, Boolean> builder = MapBuilder.newMapBuilder(3);
        builder.put("app.assistant.ui.AssistantViewModel", Boolean.TRUE);
        builder.put("app.enroll.EnrollViewModel", Boolean.TRUE);
        builder.put("app.settings.SettingsViewModel", Boolean.TRUE);
        return LazyClassKeyMap.of(builder.build());
    }

    @Override
    public final ViewModelComponentBuilder getViewModelComponentBuilder() {
        return new ViewModelComponentBuilderImpl(
                singletonComponent, activityRetainedComponent);
    }

    /**
     * Builds a fresh key map and a fresh view-model builder on every call; nothing is cached
     * between calls.
     */
    @Override
    public final DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
                getViewModelKeys(), new ViewModelComponentBuilderImpl(
                        singletonComponent, activityRetainedComponent));
    }
}
