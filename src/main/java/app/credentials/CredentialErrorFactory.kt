/*
 * Turns the error-type strings reported by credential create and get operations into typed error
 * objects, and adds a binder-to-service lookup plus a few standalone argument and number helpers.
 * Both error mappers follow the same path: an exact match picks a dedicated error class, a type
 * containing the public-key DOM marker goes to that error's factory, and anything else becomes a
 * custom error keeping the raw type string. No state is kept, so the static helpers can be called
 * in any order.
 */
package app.credentials

import android.os.IBinder
import android.os.IInterface
import app.base.Checks
import app.credentials.errors.CreateCancelledError
import app.credentials.errors.CreateCredentialError
import app.credentials.errors.CreateCustomError
import app.credentials.errors.CreateInterruptedError
import app.credentials.errors.CreateNoOptionsError
import app.credentials.errors.CreateProviderConfigError
import app.credentials.errors.CreateUnknownError
import app.credentials.errors.CreateUnsupportedError
import app.credentials.errors.GetCancelledError
import app.credentials.errors.GetCredentialError
import app.credentials.errors.GetCustomError
import app.credentials.errors.GetInterruptedError
import app.credentials.errors.GetProviderConfigError
import app.credentials.errors.GetUnknownError
import app.credentials.errors.GetUnsupportedError
import app.credentials.errors.NoCredentialError
import app.credentials.internal.UnrecognizedTypeException
import app.credentials.publickey.CreatePublicKeyDomError
import app.credentials.publickey.GetPublicKeyDomError
import app.enums.EnumEntriesList
import app.hpoa.HpoaService
import app.hpoa.HpoaServiceProxy
import app.text.StringPrefix
import app.text.StringSearch

class CredentialErrorFactory : BinderServiceFactory {

    // Returns the local service if the binder is in-process, otherwise a proxy around it.
    override fun fromBinder(binder: IBinder?): Any? {
        // A null binder yields null rather than a proxy, so callers must handle a missing service.
        if (binder == null) {
            return null
        }
        val localInterface: IInterface? =
            binder.queryLocalInterface("com.google.android.play.core.hsdp.protocol.IHpoaService")
        // A local interface of any other type is ignored and the binder is wrapped in a proxy, as
        // for a remote binder.
        if (localInterface is HpoaService) {
            return localInterface
        }
        return HpoaServiceProxy(binder, "com.google.android.play.core.hsdp.protocol.IHpoaService")
    }

    companion object {
        @JvmStatic
        fun checkParallelism(parallelism: Int) {
            // Zero and negative levels are rejected; 1 is the smallest accepted value.
            if (parallelism < 1) {
                throw IllegalArgumentException("Expected positive parallelism level, but got $parallelism")
            }
        }

        @JvmStatic
        fun <E : Enum<E>> toEnumEntries(entries: Array<E>): EnumEntriesList<E> {
            return EnumEntriesList(entries)
        }

        @JvmStatic
        fun equalsNullable(first: Any?, second: Any?): Boolean {
            // Identity is checked first, so two nulls compare equal; a null first argument with a
            // non-null second gives false.
            return first === second || (first != null && first.equals(second))
        }

        @JvmStatic
        fun toMantissaBits(value: Double): Long {
            Checks.checkArgument(isFinite(value), "not a normal value")
            // Math.getExponent returns -1023 (Double.MIN_EXPONENT - 1) for zero and subnormal
            // values, the case the branch below tests.
            val exponent = Math.getExponent(value)
            val fractionBits = java.lang.Double.doubleToRawLongBits(value) and 4503599627370495L
            // Zero and subnormal inputs take the shift branch and all other accepted inputs the OR
            // branch; for 0.0 the masked bits are 0, so the result is 0.
            return if (exponent == -1023) fractionBits shl 1 else fractionBits or 4503599627370496L
        }

        @JvmStatic
        fun isFinite(value: Double): Boolean {
            // NaN and infinities make Math.getExponent return Double.MAX_EXPONENT + 1, so they
            // fail here, while zero and subnormals pass.
            return Math.getExponent(value) <= java.lang.Double.MAX_EXPONENT
        }

        @JvmStatic
        fun createCredentialException(errorType: String, charSequence: CharSequence?): CreateCredentialError {
            // Only exact matches hit these branches; a type that merely contains a known name
            // falls through to the checks below.
            when (errorType) {
                "android.credentials.CreateCredentialException.TYPE_USER_CANCELED" ->
                    return CreateCancelledError(charSequence)
                "androidx.credentials.TYPE_CREATE_CREDENTIAL_UNSUPPORTED_EXCEPTION" ->
                    return CreateUnsupportedError(
                        "androidx.credentials.TYPE_CREATE_CREDENTIAL_UNSUPPORTED_EXCEPTION",
                        charSequence
                    )
                "androidx.credentials.TYPE_CREATE_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION" ->
                    return CreateProviderConfigError(charSequence)
                "android.credentials.CreateCredentialException.TYPE_UNKNOWN" ->
                    return CreateUnknownError(charSequence)
                "android.credentials.CreateCredentialException.TYPE_INTERRUPTED" ->
                    return CreateInterruptedError(charSequence)
                "android.credentials.CreateCredentialException.TYPE_NO_CREATE_OPTIONS" ->
                    return CreateNoOptionsError(
                        "android.credentials.CreateCredentialException.TYPE_NO_CREATE_OPTIONS",
                        charSequence
                    )
            }
            if (StringSearch.containsText(errorType, "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION")) {
                // The message becomes a String for the DOM error classes, and a null message stays
                // null.
                val message = charSequence?.toString()
                try {
                    // A type that contains the marker but does not start with it throws here and
                    // is caught below, ending as a custom error.
                    if (!StringPrefix.startsWith(
                            errorType,
                            "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION",
                            false
                        )
                    ) {
                        throw UnrecognizedTypeException()
                    }
                    return CreatePublicKeyDomError.Factory.fromType(errorType, message)
                } catch (e: UnrecognizedTypeException) {
                    // Any UnrecognizedTypeException from the prefix check or from fromType lands
                    // here, keeping the full type string and message.
                    return CreateCustomError(errorType, message)
                }
            }
            return CreateCustomError(errorType, charSequence)
        }

        @JvmStatic
        fun getCredentialException(errorType: String, charSequence: CharSequence?): GetCredentialError {
            when (errorType) {
                "android.credentials.GetCredentialException.TYPE_UNKNOWN" ->
                    return GetUnknownError(charSequence)
                "androidx.credentials.TYPE_GET_CREDENTIAL_UNSUPPORTED_EXCEPTION" ->
                    return GetUnsupportedError(charSequence)
                "android.credentials.GetCredentialException.TYPE_INTERRUPTED" ->
                    return GetInterruptedError(charSequence)
                "android.credentials.GetCredentialException.TYPE_USER_CANCELED" ->
                    return GetCancelledError(charSequence)
                "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL" ->
                    return NoCredentialError(charSequence)
                "androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION" ->
                    return GetProviderConfigError(charSequence)
            }
            if (StringSearch.containsText(errorType, "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION")) {
                val message = charSequence?.toString()
                try {
                    // Unlike the create path, this repeats the containment test instead of a
                    // prefix test, so a type with the marker anywhere reaches fromType.
                    if (!StringSearch.containsText(errorType, "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION")) {
                        throw UnrecognizedTypeException()
                    }
                    return GetPublicKeyDomError.Factory.fromType(errorType, message)
                } catch (e: UnrecognizedTypeException) {
                    return GetCustomError(errorType, message)
                }
            }
            // Every unmatched type ends here with its raw string kept rather than being rejected.
            return GetCustomError(errorType, charSequence)
        }
    }
}
