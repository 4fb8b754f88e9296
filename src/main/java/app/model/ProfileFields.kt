/*
 * Defines profile data: ordered field lists for the profile and contact views, and enums that map
 * field, container kind and onboarding step names to integer codes. It also has a formatter that
 * joins a user's first and last name. ContainerKind and OnboardingStep each build a
 * code-to-constant map once, when their companion loads. ContainerKindLookup resolves a possibly
 * null code through ContainerKind's map.
 */
package app.model

import app.util.StringUtils
import com.alsator.template.valueObjects.ContainerUser
import java.util.Arrays

/**
 * holds profile view properties definition
 */
object ProfileFields {
    /**
     * Arrays.asList gives a fixed-size list that keeps the order written here.
     */
    val profileFields = Arrays.asList(
        ProfileField.Saluation,
        ProfileField.FirstName,
        ProfileField.LastName,
        ProfileField.Mail,
        ProfileField.Phone,
        ProfileField.Website,
        ProfileField.Company,
        ProfileField.Job
    )

    val contactFields = Arrays.asList(
        ProfileField.Mail,
        ProfileField.Phone,
        ProfileField.Website
    )

    object NameFormatter {
        // Joins metadata 1 and 2 with one space and skips blank parts, e.g. "Ann" and a blank last
        // name give "Ann"; when both are blank the result is null rather than an empty string.
        fun formatName(user: ContainerUser?): String? {
            // first and last name metadata
            val metaDatas = arrayOf(user?.getMetadataValue(1), user?.getMetadataValue(2))
            var sb: StringBuilder? = null
            for (metaData in metaDatas) {
                if (!StringUtils.isBlank(metaData)) {
                    if (sb == null) sb = StringBuilder()
                    if (sb!!.length > 0) sb!!.append(" ")
                    sb!!.append(metaData)
                }
            }
            return sb?.toString()
        }
    }

    /**
     * Codes match the metadata ids used elsewhere: 1 and 2 are the name keys, and 13 is the value
     * AttendeesPresenter filters chat users on.
     */
    enum class ProfileField(val code: Int) {
        FirstName(1),
        LastName(2),
        Saluation(4),
        Mail(5),
        Company(6),
        Job(7),
        Categories(9),
        IsMessagesEnabled(13),
        QrCode(16),
        Website(17),
        Phone(18),
        City(34);
    }

    enum class ContainerKind(val code: Int) {
        Unknown(-1),
        Container(-2),
        User(0),
        Feed(3),
        Notifications(4),
        Concierge(6),
        Chatbot(8);

        companion object {
            // create a fast lookup
            val byCode: LinkedHashMap<Int, ContainerKind> = LinkedHashMap<Int, ContainerKind>().also {
                // Every code here is distinct, so each constant gets its own key; a repeated code
                // would leave only the later constant in the map.
                for (containerKind in values()) it[containerKind.code] = containerKind
            }
        }

        object ContainerKindLookup {
            /**
             * A null or unknown code returns null, e.g. 5 gives null while 3 gives Feed.
             */
            fun fromCode(code: Int?): ContainerKind? {
                return code?.let { byCode[it] }
            }
        }
    }

    /**
     * Codes rise by 10 from Terms to Completed in the order listed, with Unknown at 0.
     */
    enum class OnboardingStep(val code: Int) {
        Unknown(0),
        Terms(10),
        Privacy(20),

        // login here
        Login(30),

        // handle password here
        Password(40),
        Projects(50),

        // show welcome screen
        Welcome(60),

        // show notifications info screen
        Notifications(70),

        // show locations info screen
        Locations(80),

        // edit profile here
        Profile(90),
        Completed(100);

        companion object {
            /**
             * Same one-time lookup as ContainerKind; indexing with an unknown code gives null.
             */
            val byCode: LinkedHashMap<Int, OnboardingStep> = LinkedHashMap<Int, OnboardingStep>().also {
                for (onboardingStep in values()) it[onboardingStep.code] = onboardingStep
            }
        }
    }
}
