// Part of the host's stand-in: Robolectric plays the Android device here. This runner starts the app
// as a device does, with the manifest's content providers (androidx.startup's, which initialises
// WorkManager) installed before MdmApplication.onCreate, each time in a fresh process: Robolectric
// keeps library statics between tests, so androidx.startup's and WorkManager's process-wide instances
// are dropped after each.
// The tests and the start (AgentHost) use it.
package stubs.host

import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import javax.inject.Named
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.ShadowProvider
import org.robolectric.pluginapi.Sdk
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.util.ReflectionHelpers

class AgentHostRunner(testClass: Class<*>) : RobolectricTestRunner(
    testClass,
    defaultInjector().bind(
        AndroidSandbox.TestEnvironmentSpec::class.java,
        AndroidSandbox.TestEnvironmentSpec(DeviceEnvironment::class.java),
    ).build(),
)

class DeviceEnvironment(
    @Named("runtimeSdk") runtimeSdk: Sdk,
    @Named("compileSdk") compileSdk: Sdk,
    shadowProviders: Array<ShadowProvider>,
    lifecyclePlugins: Array<TestEnvironmentLifecyclePlugin>,
) : AndroidTestEnvironment(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins) {
    init { setInstallContentProviders(true) }

    override fun resetState() {
        super.resetState()
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    }
}
