package phone

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

/**
 * Phone number checks on libphonenumber's PhoneNumberUtil.
 */
class PhoneNumberValidator private constructor(private val util: PhoneNumberUtil) {
    /** Throws NumberParseException when the text is no phone number. */
    fun parse(number: String, region: String): Phonenumber.PhoneNumber = util.parse(number, region)

    fun isValid(number: Phonenumber.PhoneNumber): Boolean = util.isValidNumber(number)

    companion object {
        private val instance = PhoneNumberValidator(PhoneNumberUtil.getInstance())

        @JvmStatic
        fun getInstance(): PhoneNumberValidator = instance
    }
}
