package app.di;

import com.altenex.app.AlteNexApplication;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Empty marker. The app component implements it, which lets onCreate() cast generatedComponent()
 * to this type.
 */
@GeneratedEntryPoint
@InstallIn(SingletonComponent.class)
@OriginatingElement(
        topLevelClass = AlteNexApplication.class
)
public interface ApplicationEntryPoint {
}
