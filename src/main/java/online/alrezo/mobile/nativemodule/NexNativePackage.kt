/*
 * Registers NexNativeModule with React Native. getModule builds it when asked for its NAME, and
 * the info provider declares it under that same NAME as a TurboModule.
 */
package online.alrezo.mobile.nativemodule

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * Expõe o módulo `NexNative` para o bridge do React Native (TurboModule).
 */
class NexNativePackage : BaseReactPackage() {

    /**
     * Returns null for any other name, so the lookup can move on to other packages.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == NexNativeModule.NAME) NexNativeModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
        ReactModuleInfoProvider {
            // After the name and class name, the booleans are canOverrideExistingModule,
            // needsEagerInit, isCxxModule and isTurboModule. Only the last is true, so the module
            // is not created eagerly.
            mapOf(
                NexNativeModule.NAME to ReactModuleInfo(
                    NexNativeModule.NAME, NexNativeModule.NAME,
                    false, false, false, true, // isTurboModule
                ),
            )
        }
}
