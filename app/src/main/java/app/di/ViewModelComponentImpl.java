package app.di;

import java.util.Collections;
import java.util.Map;

public final class ViewModelComponentImpl extends ViewModelComponentBase {

    public final SwitchingProvider firstViewModel;
    public final SwitchingProvider secondViewModel;
    public final SwitchingProvider thirdViewModel;

    /**
     * Provider indices 0 to 2 pair with the three keys below. Keep each index with its key, and
     * keep the keys in step with ActivityComponentImpl.getViewModelKeys().
     */
    public ViewModelComponentImpl(
            AppComponent singletonComponent,
            ActivityRetainedComponentImpl activityRetainedComponent) {
        this.firstViewModel = new SwitchingProvider(singletonComponent, 0, 1);
        this.secondViewModel = new SwitchingProvider(singletonComponent, 1, 1);
        this.thirdViewModel = new SwitchingProvider(singletonComponent, 2, 1);
    }

    @Override
    public final Map getHiltViewModelMap() {
        G4.c_2 builder = new G4.c_2(3);
        Map viewModels = builder.a;
        viewModels.put("c3.r0", firstViewModel);
        viewModels.put("t3.o", secondViewModel);
        viewModels.put("v3.a", thirdViewModel);
        Map map = viewModels.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(viewModels);
        return new G4.b_2(map);
    }

    @Override
    public final Map getHiltViewModelAssistedMap() {
        // No assisted-injection view models are registered.
        return Collections.emptyMap();
    }
}
