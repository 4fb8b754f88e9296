/*
 * Runs the user's onboarding as a chain of steps. It stores the current step and the chosen
 * project in settings and tables, reloads them into the shared model, and keeps the navigation
 * stack on the screen that matches the step. Screen tools reach accept and executeCommand, which
 * queue requests on model.requests; once a request is moved into model.responses, onItemAdded
 * handles the result, updates the model and tables, and advances the step. advanceState moves to
 * the next step, stores it through loadUserState and calls showCurrentStep. initItem binds
 * commands to each screen it knows and releaseItem clears them, while every method reads or
 * changes the model's user, project, queue, stack and pending action.
 */
package app.controller

import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import app.util.StringUtils
import com.dgtl.events.R
import com.alsator.template.valueObjects.ContainerDashboard
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerLogin
import com.alsator.template.valueObjects.ContainerPassword
import com.alsator.template.valueObjects.ContainerProfile
import com.alsator.template.valueObjects.ContainerProject
import com.alsator.template.valueObjects.ContainerProjects
import com.alsator.template.valueObjects.ContainerTerms
import com.alsator.template.valueObjects.ContainerTicket
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.ContainerWebsite
import com.alsator.template.valueObjects.ContainerWizardBase
import com.alsator.template.valueObjects.ContainerWizardLocations
import com.alsator.template.valueObjects.ContainerWizardNotifications
import com.alsator.template.valueObjects.ContainerWizardWelcome
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestLogin
import com.alsator.template.valueObjects.RequestPassword
import com.alsator.template.valueObjects.RequestUser
import app.command.Command
import app.model.NotificationBus
import app.model.ThemeColor
import app.model.UserProperty
import app.model.ProfileFields
import app.container.Container
import app.container.ContainerList2
import app.container.PendingAction
import ftcore.FTResponse
import ftcore.valueObjects.FTResponseResource
import app.data.Database
import app.data.AppState
import app.style.Theme
import java.util.Date
import java.util.LinkedHashMap

/**
 * The constructor hands the shared model, database, context and data source to BaseHandler, and
 * init below restores the saved state before any callback runs.
 */
@Suppress("CanBeParameter", "MemberVisibilityCanBePrivate")
class OnboardingFlow(
    model: AppState,
    database: Database,
    context: Context,
    dataSource: DataSource
) : BaseHandler(model, database, context, dataSource) {
    // Orders projects by their start, latest first.
    private class ProjectStartComparator : Comparator<Any?> {
        /**
         * Compares with the arguments swapped, so the larger StartsOn comes first; for a at 100
         * and b at 200, compareValues(200, 100) is positive, which puts b first. Any element that
         * is not a ResponseProject throws ClassCastException.
         */
        override fun compare(a: Any?, b: Any?): Int {
            val x = (a as RequestUser.ResponseProject).getDouble("StartsOn")
            val y = (b as RequestUser.ResponseProject).getDouble("StartsOn")

            return compareValues(y, x)
        }
    }

    /**
     * Loads the stored user first. A saved step from Terms through Projects is reset to Unknown,
     * and loadUserState stores that reset, so those steps are never resumed. When showCurrentStep
     * runs later, Unknown becomes Terms.
     */
    init {
        loadUser()

        when (model.user.state) {
            ProfileFields.OnboardingStep.Terms, ProfileFields.OnboardingStep.Privacy, ProfileFields.OnboardingStep.Login, ProfileFields.OnboardingStep.Password,
            ProfileFields.OnboardingStep.Projects -> {
                model.user.state = ProfileFields.OnboardingStep.Unknown
                loadUserState()
            }

            else -> Unit
        }
    }

    /**
     * Queues at most one RequestUser: if one is still waiting in model.requests, the refresh is
     * dropped.
     */
    override fun onRefresh() {
        if (model.requests.find { it is RequestUser } != null) {
            return
        }

        model.requests.add(RequestUser())
    }

    /**
     * Only additions to model.responses are handled and other lists are ignored. Each request is
     * removed from the list before it is handled, so it is processed once.
     */
    override fun onItemAdded(objectList: ContainerList2<RequestBase>, request: RequestBase) {
        if (objectList != model.responses) {
            return
        }

        when (request) {
            is RequestLogin -> {
                objectList.remove(request)

                // Clears the pending action that accept set when login was submitted, whatever the
                // outcome.
                model.setPendingAction(null)

                val userResponse = request.response as? RequestUser.ResponseUser

                // Only status 0 with a non-empty Projects list counts as a login; every other case
                // falls through to the error dialog below.
                if (userResponse != null && userResponse.status == 0) {
                    val projects = userResponse.getObject("Projects") as? List<*>

                    if (projects != null && projects.isNotEmpty()) {
                        // The step is set to Projects before a project is chosen, because
                        // executeCommand accepts a ContainerProject only while the step is
                        // Projects.
                        model.user.update(userResponse)
                        model.user.state = ProfileFields.OnboardingStep.Projects

                        // A single project is chosen at once through executeCommand, which stores
                        // it and advances to Welcome. The list is shown only if that call returns
                        // false.
                        if (projects.size == 1) {
                            val projectResponse = projects.first() as RequestUser.ResponseProject
                            val project = ContainerProject()
                            project.update(projectResponse)

                            if (executeCommand(project, null, false)) {
                                return
                            }
                        }

                        // Several projects are sorted latest start first and pushed as a
                        // ContainerProjects list on top of the current stack, which is not
                        // cleared. showCurrentStep returns early for Projects, so this push is the
                        // only place the list is shown.
                        val sortedProjects = projects.sortedWith(ProjectStartComparator())
                        val items = sortedProjects.map { projectResponse ->
                            projectResponse as RequestUser.ResponseProject
                            val project = ContainerProject()
                            project.update(projectResponse)
                            // The list rows show the title.
                            project.title = project.name

                            project
                        }

                        model.stack.push(
                            dataSource.createItem(ContainerProjects().apply {
                                this.containers = items
                                // Fired after containers is assigned, so listeners see the new
                                // rows.
                                this.firePropertyChange(null, null, "containers")

                                this.title = context.resources.getString(R.string.projects_navigation_title)
                            })
                        )

                        return
                    }
                }

                // Reached on a non-zero status, a missing or non-user response, or an empty
                // project list. Status 1 shows the login error text; any other value, including
                // status 0 with no projects or a null response, shows the generic server error.
                showDialog(
                    null,
                    when (request.response?.status) {
                        1 -> R.string.login_dialog_error_login
                        else -> R.string.dialog_error_server
                    },
                    null
                )
            }

            is RequestPassword -> {
                objectList.remove(request)

                // Clears the pending action that accept set for the reset request.
                model.setPendingAction(null)

                // Status 0 shows the success text; any other status, or a missing response, shows
                // the server error.
                showDialog(
                    null,
                    when (request.response?.status) {
                        0 -> R.string.password_dialog_reset_success
                        else -> R.string.dialog_error_server
                    },
                    null
                )

                // On success the back command of the password screen runs, but only if that screen
                // is still on top; otherwise nothing more happens.
                if (request.response?.status == 0) {
                    (model.stack.peek() as? ContainerPassword)?.backCommand?.execute(null, false)
                }
            }

            is RequestUser -> {
                objectList.remove(request)

                // Only requests whose user is set clear the pending action here, and only they can
                // show an error or change the step below.
                if (request.user != null) {
                    model.setPendingAction(null)
                }

                when (request.response?.status) {
                    // Statuses 1 and 2 end the session: abortPendingRequests empties the session
                    // tables, fails every queued request and shows the step again.
                    1, 2 -> {
                        // The session is no longer valid.
                        abortPendingRequests()
                    }

                    else -> {
                        // Any other status with a ResponseUser replaces the cached metadata names,
                        // questions and answers, then updates the user and the selected project.
                        when (val userResponse = request.response) {
                            is RequestUser.ResponseUser -> {
                                // The table is emptied first, so metadata the server no longer
                                // sends is gone and no row is stored twice.
                                database.delete("UsersMetadatas", null)

                                (userResponse.getObject("Metadatas") as? List<*>)?.forEach { metadataResponse ->
                                    val meta = metadataResponse as RequestUser.ResponseMetadata
                                    // Each row keeps Id as id and Name as name; initItem looks the
                                    // names up by id.
                                    database.insert("UsersMetadatas", Database.QueryBuilder().apply {
                                        this.put(meta.getInt("Id"), "id")
                                        this.put(meta.getString("Name"), "name")
                                    })
                                }

                                // Both tables are cleared together, since answers are linked to
                                // their questions only through the question identifier.
                                database.delete("UsersQuestions", null)
                                database.delete("UsersQuestionsAnswers", null)

                                (userResponse.getObject("Questions") as? List<*>)?.forEachIndexed { questionIndex, questionResponse ->
                                    val question = questionResponse as RequestUser.ResponseQuestion
                                    database.insert("UsersQuestions", Database.QueryBuilder().apply {
                                        this.put(question.getString("Identifier"), "identifier")
                                        this.put(question.getBoolean("IsMandatory"), "isMandatory")
                                        this.put(question.getString("Text"), "text")
                                        this.put(question.getInt("TypeId"), "typeId")
                                        // The list position is stored as sorting, so initItem,
                                        // which reads with ascending sorting, gets the server
                                        // order back; the third question, for example, gets 2.
                                        this.put(questionIndex, "sorting")
                                    })

                                    (question.getObject("Answers") as? List<*>)?.forEach { answerResponse ->
                                        val answer = answerResponse as RequestUser.ResponseQuestionAnswer
                                        database.insert("UsersQuestionsAnswers", Database.QueryBuilder().apply {
                                            this.put(answer.getString("Identifier"), "identifier")
                                            // Each answer stores its question's identifier, which
                                            // initItem uses to attach the option to the right
                                            // question.
                                            this.put(question.getString("Identifier"), "identifierQuestion")
                                            this.put(answer.getString("Text"), "text")
                                            // Every answer gets sorting 0, so the order by sorting
                                            // in initItem does not order the answers of one
                                            // question.
                                            this.put(0, "sorting")
                                        })
                                    }
                                }

                                model.user.update(userResponse)

                                // Only the project already selected is refreshed, matched by Id.
                                // Other projects are ignored, and no project is chosen here.
                                val projects = userResponse.getObject("Projects") as? List<*>
                                if (projects != null) {
                                    for (projectResponse in projects) {
                                        projectResponse as RequestUser.ResponseProject
                                        if (projectResponse.getInt("Id") == model.project.id) {
                                            model.project.update(projectResponse)
                                            break
                                        }
                                    }
                                }

                                // loadUserState must run first: loadUser resets the model and
                                // reads it back from storage, so without the save the update just
                                // made would be lost. The reload also updates isVerified and the
                                // theme colors.
                                loadUserState()
                                loadUser()

                                // After a request with a user set, a completed user leaves by
                                // popping the top screen; any other step advances, for example
                                // Profile to Completed.
                                if (request.user != null) {
                                    when (model.user.state) {
                                        ProfileFields.OnboardingStep.Completed -> model.stack.pop()

                                        else -> advanceState()
                                    }
                                }
                            }

                            else -> {
                                // A response that is not a user shows the server error only when
                                // the request had a user set.
                                if (request.user != null) {
                                    showDialog(null, R.string.dialog_error_server, null)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the session tables and reloads the model from what remains. Then every queued request
     * is failed and the screen is chosen again for whatever step loadUser found.
     */
    fun abortPendingRequests() {
        database.clear(database.sessionTables)
        loadUser()

        // Abort pending requests.
        while (model.requests.isNotEmpty()) {
            // Each queued request gets a new response with status 1 and moves from requests to
            // responses, where onItemAdded handles it as a failure. A queued RequestUser with that
            // status starts this method again, nested inside the loop.
            val response = FTResponse().apply {
                this.status = 1
            }
            // The first request is taken and removed on each pass, so the loop ends only when the
            // queue is empty, including any request added while it runs.
            val request = model.requests.first().apply {
                this.response = response
            }
            model.requests.remove(request)
            model.responses.add(request)
        }

        // Cleared after the loop, so no handler run for a failed request leaves the pending action
        // set.
        model.setPendingAction(null)

        // Shows the step for the cleared state (Terms), so an abort nested in an aborted request's
        // handler does not move the flow on a second time.
        showCurrentStep()
    }

    /**
     * Rebuilds model.user and model.project from stored settings and tables. Both are cleared
     * first, so nothing from an earlier session survives when no user id is stored.
     */
    fun loadUser() {
        model.user.apply {
            id = null
            identifier = null
            state = ProfileFields.OnboardingStep.Unknown
        }
        loadUser(model.user)

        model.project.apply {
            id = null
            identifier = null
            name = null
            location = null
            startDate = null
            endDate = null
            settings.clear()
        }

        // Without a stored user id the user and project stay cleared, so isVerified below becomes
        // false.
        val userId = readSetting(UserProperty.UserId)?.toInt()

        if (userId != null) {
            model.user.id = userId

            val userState = readSetting(UserProperty.UserState)?.toInt()

            if (userState != null) {
                // A code missing from byCode maps to Unknown, which showCurrentStep turns into
                // Terms.
                model.user.state = ProfileFields.OnboardingStep.byCode[userState] ?: ProfileFields.OnboardingStep.Unknown
            }

            loadUser(model.user)

            // One project row is read with no filter. loadUserState empties the table before each
            // insert, so it holds at most one row.
            val projectData = database.queryOne("Projects", Database.QueryBuilder())
            if (projectData != null) {
                model.project.id = projectData.getAsInteger("id")
                model.project.identifier = projectData.getAsString("identifier")
                model.project.name = projectData.getAsString("name")
                model.project.location = projectData.getAsString("location")
                // startsOn is stored in seconds, so it is multiplied by 1000 to get milliseconds;
                // 86400 becomes Date(86400000). getAsLong drops the fraction that loadUserState
                // may have written.
                model.project.startDate =
                    if (projectData.get("startsOn") != null) Date(projectData.getAsLong("startsOn")
                        .toLong() * 1000L) else null
                model.project.endDate =
                    if (projectData.get("endsOn") != null) Date(projectData.getAsLong("endsOn")
                        .toLong() * 1000L) else null
            }

            val projectId = model.project.id
            if (projectId != null) {
                // This project's rows become theme settings; a settingId with no ThemeColor match,
                // or a row with a null value, is skipped.
                database.query("ProjectsSettings", Database.QueryBuilder().apply {
                    this.where(projectId, "projectId")
                }).forEach { row ->
                    val settingId = row.getAsInteger("settingId")

                    val setting = when (settingId) {
                        null -> null
                        else -> ThemeColor.byCode[settingId]
                    }

                    if (setting != null) {
                        model.project.settings[setting] = row.getAsString("value") ?: return@forEach
                    }
                }
            }
        }

        // Update authentication status.
        val isAuthenticated = model.user.id != null && model.project.id != null
        // The user counts as verified only with both ids, so a user who has not chosen a project
        // is not verified.
        if (isAuthenticated != model.user.isVerified) {
            model.user.isVerified = isAuthenticated
        }

        // Update color theme.
        Theme.colorPrimaryActive = Theme.ThemeHelpers.parseColor(model.project.settings[ThemeColor.Color1], Theme.colorPrimary)!!
        Theme.colorSecondaryActive = Theme.ThemeHelpers.parseColor(model.project.settings[ThemeColor.Color2], Theme.colorSecondary)!!
    }

    /**
     * Writes the model's user and project to storage, the inverse of loadUser. The stored user id
     * is read before anything changes, so the old user's rows can be deleted if the model no
     * longer has a user. Projects and ProjectsSettings are emptied every time, so at most the
     * current project is stored.
     */
    fun loadUserState() {
        val userId = readSetting(UserProperty.UserId)?.toInt()
        database.delete("Projects", null)
        database.delete("ProjectsSettings", null)

        val currentUserId = model.user.id
        // With no user in the model, both settings are cleared, and the previously stored user's
        // Users and UsersMetadatasRelations rows are deleted. No project is written.
        if (currentUserId == null) {
            writeSetting(UserProperty.UserId, null)
            writeSetting(UserProperty.UserState, null)

            if (userId != null) {
                database.delete("Users", Database.QueryBuilder().apply {
                    this.where(userId, "id")
                })
                database.delete("UsersMetadatasRelations", Database.QueryBuilder().apply {
                    this.where(userId, "userId")
                })
            }

            return
        }

        writeSetting(UserProperty.UserId, currentUserId.toString())
        // The step is stored as its numeric code and read back through byCode in loadUser.
        writeSetting(UserProperty.UserState, model.user.state.code.toString())

        saveUser(model.user)

        val projectId = model.project.id
        if (projectId != null) {
            database.insert("Projects", Database.QueryBuilder().apply {
                this.put(projectId, "id")
                this.put(model.project.identifier, "identifier")
                this.put(model.project.name, "name")
                this.put(model.project.location, "location")
                // Dates are saved as seconds in a double, so 1500 ms is stored as 1.5.
                this.put(model.project.startDate?.run { time / 1000.0 }, "startsOn")
                this.put(model.project.endDate?.run { time / 1000.0 }, "endsOn")
            })

            // Each theme setting becomes one row keyed by its ThemeColor code.
            model.project.settings.forEach { (k, v) ->
                database.insert("ProjectsSettings", Database.QueryBuilder().apply {
                    this.put(model.project.id, "projectId")
                    this.put(k.code, "settingId")
                    this.put(v, "value")
                })
            }
        }
    }

    /**
     * Moves the step one place on, then stores it and shows its screen. Login and Completed return
     * at once without doing either. Password goes back to Login, and Locations goes to Profile,
     * but no branch here leads to Locations. A typical run is Welcome, Notifications, Profile,
     * then Completed.
     */
    fun advanceState() {
        val userState = model.user.state

        when (userState) {
            ProfileFields.OnboardingStep.Unknown -> model.user.state = ProfileFields.OnboardingStep.Terms
            ProfileFields.OnboardingStep.Terms -> model.user.state = ProfileFields.OnboardingStep.Privacy
            ProfileFields.OnboardingStep.Privacy -> model.user.state = ProfileFields.OnboardingStep.Login
            // Login waits for a login response with projects, which sets Projects in onItemAdded.
            ProfileFields.OnboardingStep.Login -> return
            ProfileFields.OnboardingStep.Password -> model.user.state = ProfileFields.OnboardingStep.Login
            ProfileFields.OnboardingStep.Projects -> model.user.state = ProfileFields.OnboardingStep.Welcome
            ProfileFields.OnboardingStep.Welcome -> model.user.state = ProfileFields.OnboardingStep.Notifications
            ProfileFields.OnboardingStep.Notifications -> model.user.state = ProfileFields.OnboardingStep.Profile
            ProfileFields.OnboardingStep.Locations -> model.user.state = ProfileFields.OnboardingStep.Profile
            ProfileFields.OnboardingStep.Profile -> model.user.state = ProfileFields.OnboardingStep.Completed
            ProfileFields.OnboardingStep.Completed -> return
        }

        // The step is stored before the screen is shown, so a restart finds the same step the user
        // sees.
        loadUserState()

        showCurrentStep()
    }

    /**
     * Picks the screen for the step and, unless it is already showing, empties the stack and
     * pushes that screen alone. Each branch yields null when the right screen is already there,
     * which ends the call without touching the stack. In Privacy, a type 2 ContainerTerms on top
     * is kept, but a type 1 one is replaced.
     */
    fun showCurrentStep() {
        val userState = model.user.state

        val item = when (userState) {
            // advanceState sets Terms and calls this method again, which shows the terms. The null
            // here then stops the outer call.
            ProfileFields.OnboardingStep.Unknown -> {
                // Move on to the first step.
                advanceState()

                null
            }

            ProfileFields.OnboardingStep.Terms -> {
                // Terms and Privacy share ContainerTerms and differ only by type: 1 for Terms, 2
                // for Privacy.
                when ((model.stack.peek() as? ContainerTerms)?.type) {
                    1 -> null
                    else -> ContainerTerms(1)
                }
            }

            ProfileFields.OnboardingStep.Privacy -> {
                when ((model.stack.peek() as? ContainerTerms)?.type) {
                    2 -> null
                    else -> ContainerTerms(2)
                }
            }

            ProfileFields.OnboardingStep.Login -> {
                when (model.stack.peek()) {
                    is ContainerLogin -> null
                    else -> ContainerLogin()
                }
            }

            ProfileFields.OnboardingStep.Password -> {
                when (model.stack.peek()) {
                    is ContainerPassword -> null
                    else -> ContainerPassword()
                }
            }

            // Returns before the stack is touched, so a list pushed by onItemAdded stays in place.
            ProfileFields.OnboardingStep.Projects -> {
                // The project list is pushed by the login response.
                return
            }

            ProfileFields.OnboardingStep.Welcome -> {
                when (model.stack.peek()) {
                    is ContainerWizardWelcome -> null
                    else -> ContainerWizardWelcome()
                }
            }

            ProfileFields.OnboardingStep.Notifications -> {
                when (model.stack.peek()) {
                    is ContainerWizardNotifications -> null
                    else -> ContainerWizardNotifications()
                }
            }

            ProfileFields.OnboardingStep.Locations -> {
                when (model.stack.peek()) {
                    is ContainerWizardLocations -> null
                    else -> ContainerWizardLocations()
                }
            }

            ProfileFields.OnboardingStep.Profile -> {
                when (model.stack.peek()) {
                    is ContainerProfile -> null
                    else -> ContainerProfile()
                }
            }

            ProfileFields.OnboardingStep.Completed -> {
                // Completed checks the bottom of the stack, not the top, so screens pushed over
                // ContainerHome, such as a profile or a ticket, are kept.
                when (model.stack.firstOrNull()) {
                    is ContainerHome -> null
                    else -> ContainerHome()
                }
            }
        } ?: return

        // Empty the navigation stack...

        while (model.stack.isNotEmpty()) {
            // After this loop the new screen is the only entry, so back navigation cannot reach an
            // earlier step.
            model.stack.pop()
        }

        // ...and show the current step.

        model.stack.push(dataSource.createItem(item))
    }

    /**
     * Runs the same check as after each step, so a stack that already matches the step is left as
     * it is.
     */
    override fun onStart() {
        // Restore visible stack.
        showCurrentStep()
    }

    /**
     * Adjusts screens as they are added. A dashboard gets a copy of the user, its photo and link
     * visibility; a personalized website gets its URL rewritten.
     */
    override fun addItem(item: Container, isLater: Boolean) {
        if (item is ContainerDashboard) {
            item.user.copyFrom(model.user)

            // The user's photo file, if there is one, is also created through the data source.
            val photo = item.user.photoFile
            if (photo != null) {
                dataSource.createItem(photo)
            }

            for (child in item.items) {
                val link = child as? ContainerLink

                // Links with target type 9 are hidden when metadata 16 is null or blank after
                // trimming. executeCommand makes the same check before it opens a ticket.
                if (link != null && link.targetType == 9) {
                    val value = StringUtils.trim(model.user.getMetadataValue(16))
                    link.isHidden = value == null || value.isEmpty()
                }
            }
        } else if (item is ContainerWebsite) {
            // The URL is rewritten only in the non-later pass, and only for a personalized site
            // that has a URL.
            if (isLater) {
                return
            }

            if (!item.isPersonalized) {
                return
            }

            val url = item.url ?: return

            // Rebuild the query with the user, project, language and device parameters.
            val uri = Uri.parse(url)
            // A LinkedHashMap keeps the existing parameter order and lets u, p, l and d replace
            // same-named entries, so adding the screen again never duplicates them. For example
            // ?a=1&u=x becomes ?a=1&u=<user>&p=<project>&l=<language>&d=2. getQueryParameter
            // returns the first value, so repeated names collapse to one.
            val parameters = LinkedHashMap<String, String?>()
            if (uri.queryParameterNames != null) {
                for (name in uri.queryParameterNames) {
                    parameters[name] = uri.getQueryParameter(name)
                }
            }
            parameters["u"] = model.user.identifier
            parameters["p"] = model.project.identifier
            parameters["l"] = context.resources.getString(R.string.language_code)
            parameters["d"] = 2.toString()

            // The old query is cleared before the merged parameters are appended, and the builder
            // encodes each value.
            val builder = uri.buildUpon().clearQuery()
            for ((key, value) in parameters) {
                builder.appendQueryParameter(key, value)
            }
            item.url = builder.build().toString()
        }
    }

    /**
     * command.context is the screen that initItem made the command for, so the branch is chosen by
     * screen type, then by which of its commands this is. Side effects happen only when isLater is
     * false; when it is true, only the return value reports whether the command would be taken.
     * Anything not matched returns true.
     */
    override fun accept(command: Command, intArg: Any?, isLater: Boolean): Boolean {
        val item = command.context

        // ContainerWizardWelcome is also a wizard base, so its next and skip commands end here,
        // while its start command falls through to its own branch further down.
        if (item is ContainerWizardBase) {
            val nextCommand = item.nextCommand

            if (command === nextCommand) {
                // User responded to the primary tool.
                if (model.stack.peek() !== item) {
                    // Ignore delayed actions.
                    return false
                }

                // In the later pass the command is accepted without advancing.
                if (!isLater) {
                    advanceState()
                }

                return true
            } else if (command === item.skipCommand) {
                // User responded to the secondary tool.
                if (item is ContainerWizardWelcome) {
                    // The welcome screen refuses skip. Other wizard screens treat skip as next, so
                    // skipping still advances the step.
                    return false
                }

                return nextCommand != null && nextCommand.execute(intArg, isLater)
            }
        }

        if (item is ContainerTerms) {
            if (command === item.summary) {
                // User responded to the primary tool.

                if (!isLater) {
                    // A terms screen shown outside its own step, such as Privacy opened from
                    // Login, Profile or a link, is popped on accept. Only in the matching step
                    // does accepting advance.
                    when (item.type) {
                        1 -> {
                            if (model.user.state != ProfileFields.OnboardingStep.Terms) {
                                model.stack.pop()
                                return true
                            }
                        }

                        2 -> {
                            if (model.user.state != ProfileFields.OnboardingStep.Privacy) {
                                model.stack.pop()
                                return true
                            }
                        }
                    }

                    advanceState()
                }
            } else if (command === item.text) {
                // User responded to the secondary tool.

                if (!isLater) {
                    // Declining only shows a dialog; the step stays where it is.
                    val messageResourceId =
                        when (item.type) {
                            1 -> R.string.terms_dialog_disagree_text_terms
                            2 -> R.string.terms_dialog_disagree_text_privacy
                            else -> throw NoWhenBranchMatchedException()
                        }

                    showDialog(R.string.terms_dialog_disagree_title, messageResourceId, null)
                }
            }
        } else if (item is ContainerLogin) {
            if (command === item.forgotCommand) {
                // User responded to the primary tool.

                if (!isLater) {
                    // Password is set directly, because advanceState does not leave Login.
                    model.user.state = ProfileFields.OnboardingStep.Password
                    showCurrentStep()
                }
            } else if (command === item.loginCommand) {
                // User responded to the secondary tool.

                // Fail if identifier or password are empty.
                if (listOf(item.identifier, item.password).any { s -> StringUtils.trim(s).let { it == null || it.isEmpty() } }) {
                    // In both passes the login tool is refused while either field trims to null or
                    // empty.
                    return false
                }

                if (!isLater) {
                    // This handler owns the pending action until onItemAdded clears it on the
                    // login response.
                    model.setPendingAction(PendingAction(this))

                    val request = RequestLogin().apply {
                        this.setValue(item.identifier, "Identifier")
                        this.setValue(item.password, "Password")
                    }
                    model.requests.add(request)
                }

                return true
            } else if (command === item.privacyCommand) {
                // User responded to the tertiary tool.

                if (!isLater) {
                    // Privacy is pushed over Login without changing the step, so accepting it pops
                    // it again.
                    model.stack.push(dataSource.createItem(ContainerTerms(2)))
                }
            }
        } else if (item is ContainerPassword) {
            if (command === item.resetCommand) {
                // User responded to the tool.

                // Fail if the identifier is empty.
                if (StringUtils.trim(item.identifier).let { it == null || it.isEmpty() }) {
                    // In both passes the reset is refused while the identifier trims to null or
                    // empty.
                    return false
                }

                if (!isLater) {
                    // Cleared again by onItemAdded when the RequestPassword response arrives.
                    model.setPendingAction(PendingAction(this))

                    val request = RequestPassword().apply {
                        this.setValue(item.identifier, "Mail")
                    }
                    model.requests.add(request)
                }
            }
        } else if (item is ContainerWizardWelcome) {
            if (command === item.startCommand) {
                // User responded to the primary tool.
                val nextCommand = item.nextCommand
                // The start tool runs the next command, so it advances the same way, including the
                // check that the screen is on top.
                return nextCommand != null && nextCommand.execute(intArg, isLater)
            }
        } else if (item is ContainerProfile) {
            if (command === item.privacyCommand) {
                if (!isLater) {
                    model.stack.push(dataSource.createItem(ContainerTerms(2)))
                }
            } else if (command === item.saveCommand) {
                if (!isLater) {
                    // A save run again after the photo upload keeps the pending action it already
                    // has instead of replacing it.
                    if (model.pendingAction?.owner !== this) {
                        model.setPendingAction(PendingAction(this))
                    }

                    val photo = item.photoFile
                    // A photo with a thumbnail but no upload response is uploaded first.
                    // previewInfo is created only once and reused on later saves; the
                    // ContainerFile branch of accept reacts to it.
                    if (photo != null && photo.thumbnailFile != null && photo.response == null) {
                        // Upload the photo first; its completion command saves the profile again.
                        if (photo.previewInfo == null) {
                            photo.previewInfo = Command(this, photo)
                        }

                        // The file is initialized before sourceInfo runs and released right after,
                        // whatever the result.
                        dataSource.initItem(photo, true)
                        val avatarUploaded = photo.sourceInfo?.execute(null, false) == true
                        dataSource.releaseItem(photo, true)

                        // If the upload did not start, the pending action is cleared and an error
                        // shown. The return value tells the caller whether the save is under way.
                        if (!avatarUploaded) {
                            model.setPendingAction(null)

                            showDialog(null, R.string.dialog_error_server, null)
                        }

                        return avatarUploaded
                    }

                    val metadatas: MutableList<RequestUser.ResponseMetadata> = mutableListOf()

                    // Every profile field plus IsMessagesEnabled is sent as an Id and Value pair,
                    // except Mail.
                    for (it in ProfileFields.profileFields + ProfileFields.ProfileField.IsMessagesEnabled) {
                        if (it == ProfileFields.ProfileField.Mail) {
                            // The email address is not updated here.
                            continue
                        }

                        metadatas.add(RequestUser.ResponseMetadata().apply {
                            this.setValue(it.code, "Id")
                            this.setValue(item.getMetadataValue(it.code), "Value")
                        })
                    }

                    val questions: MutableList<RequestUser.ResponseQuestion> = mutableListOf()

                    for (it in item.questions) {
                        questions.add(RequestUser.ResponseQuestion().apply {
                            this.setValue(it.identifier, "Identifier")
                            // The answer is looked up by the identifier just stored; the !! throws
                            // if that identifier is null.
                            this.setValue(item.getAnswer(this.getString("Identifier")!!), "Answer")
                        })
                    }

                    val value = RequestUser.ResponseUser().apply {
                        this.setValue(item.isConfirmed, "IsConfirmed")
                        this.setValue(metadatas, "Metadatas")
                        this.setValue(questions, "Questions")

                        // An uploaded photo is sent as its response. Otherwise an existing file
                        // name is sent as a resource whose Hash is the name before the first dot,
                        // so abc.jpg gives abc. With neither, no Photo is set.
                        when {
                            item.photoFile?.response != null -> {
                                this.setValue(item.photoFile!!.response, "Photo")
                            }

                            item.photoFile?.fileName != null -> {
                                this.setValue(FTResponseResource(), "Photo")
                                this.photo()!!.setValue(item.photoFile!!.fileName!!.split(".").first(), "Hash")
                            }
                        }
                    }

                    val request = RequestUser().apply {
                        this.setValue(value, "User")
                    }
                    model.requests.add(request)
                }
            } else if (command === item.closeCommand) {
                // Close works only after onboarding and only for the screen on top; during
                // onboarding the profile is a step and cannot be dismissed.
                if (model.user.state != ProfileFields.OnboardingStep.Completed) {
                    return false
                }

                if (model.stack.peek() !== item) {
                    return false
                }

                if (!isLater) {
                    model.stack.pop()
                }
            }
        } else if (item is ContainerDashboard) {
            if (command === item.profileCommand) {
                // Open the profile.
                if (!isLater) {
                    // The profile is pushed over the dashboard; showCurrentStep checks only the
                    // bottom for Completed, so it stays.
                    model.stack.push(dataSource.createItem(ContainerProfile()))
                }
            }
        } else if (item is ContainerFile) {
            // previewInfo is the upload completion command created in the save branch above.
            if (command === item.previewInfo) {
                val profile = model.stack.peek() as? ContainerProfile

                if (profile == null || item !== profile.photoFile) {
                    // Ignore past actions.
                    return false
                }

                if (!isLater) {
                    // With a response, the save runs again and now sends the photo. Without one,
                    // the upload is treated as failed and the pending action cleared.
                    if (item.response != null) {
                        profile.saveCommand?.execute(null, false)
                    } else {
                        model.setPendingAction(null)

                        showDialog(null, R.string.dialog_error_server, null)
                    }
                }
            }
        }

        // Commands not handled above report that they were taken.
        return true
    }

    /**
     * While the password screen is on top, advanceState moves Password to Login and shows the
     * login screen, and that screen's notice is then set to 3. The later pass only returns true,
     * and any other top screen gives null.
     */
    override fun queryFlag(isLater: Boolean): Boolean? {
        if (model.stack.peek() is ContainerPassword) {
            if (!isLater) {
                advanceState()

                (model.stack.peek() as? ContainerLogin)?.notice = 3
            }

            return true
        }

        return null
    }

    /**
     * Clears, type by type, the same commands that initItem created, including next and skip for
     * wizard screens.
     */
    override fun releaseItem(item: Container, isDestroying: Boolean) {
        if (item is ContainerWizardBase) {
            item.nextCommand?.clear()
            item.skipCommand?.clear()
        }

        when (item) {
            is ContainerTerms -> {
                item.summary?.clear()
                item.text?.clear()
            }

            is ContainerLogin -> {
                item.forgotCommand?.clear()
                item.loginCommand?.clear()
                item.privacyCommand?.clear()
            }

            is ContainerPassword -> {
                item.resetCommand?.clear()
            }

            is ContainerWizardWelcome -> {
                item.startCommand?.clear()
            }

            is ContainerProfile -> {
                item.privacyCommand?.clear()
                item.saveCommand?.clear()
                item.closeCommand?.clear()
            }

            is ContainerDashboard -> {
                item.profileCommand?.clear()
            }

        }
    }

    /**
     * Handles taps on project and link items and returns false for any item it does not handle or
     * refuses.
     */
    override fun executeCommand(item: Container, metaData: Any?, isLater: Boolean): Boolean {
        when (item) {
            is ContainerProject -> {
                // A project can be chosen only in the Projects step.
                if (model.user.state != ProfileFields.OnboardingStep.Projects) {
                    return false
                }

                if (!isLater) {
                    // The chosen project is copied into the model, stored by loadUserState and
                    // read back by loadUser, which marks the user verified and applies the
                    // project's colors. advanceState then moves to Welcome.
                    model.project.id = item.id
                    model.project.identifier = item.identifier
                    model.project.name = item.name
                    model.project.location = item.location
                    model.project.startDate = item.startDate
                    model.project.endDate = item.endDate
                    model.project.settings = item.settings

                    loadUserState()
                    loadUser()

                    // A priority 2 event is sent only when the reload found both a user id and a
                    // project id.
                    if (model.user.isVerified) {
                        NotificationBus.NotificationEvent().apply {
                            this.priority = 2
                        }.also {
                            NotificationBus.listener?.onNotify(it)
                        }
                    }

                    advanceState()
                }

                return true
            }

            is ContainerLink -> {
                when (item.targetType) {
                    // Logout.
                    2 -> {
                        if (!isLater) {
                            // The dialog only asks: abortPendingRequests runs from the logout
                            // button, and cancel has no listener. sortedMapOf orders the buttons
                            // by resource id, not by the order written here.
                            showDialog(
                                null,
                                R.string.dialog_logout_text,
                                sortedMapOf<Int, DialogInterface.OnClickListener?>(
                                    R.string.dialog_logout_button_logout to DialogInterface.OnClickListener { _, _ -> abortPendingRequests() },
                                    R.string.dialog_button_cancel to null
                                )
                            )
                        }
                    }

                    8 -> {
                        if (!isLater) {
                            model.stack.push(dataSource.createItem(ContainerTerms(2)))
                        }
                    }

                    9 -> {
                        // Same check as in addItem: a null or blank value refuses the link in both
                        // passes.
                        val value = StringUtils.trim(model.user.getMetadataValue(16))
                        if (value == null || value.isEmpty()) {
                            return false
                        }
                        if (!isLater) {
                            // The ticket screen gets the model's user and project and takes its
                            // title from the link.
                            model.stack.push(dataSource.createItem(ContainerTicket(model.user, model.project)
                                .apply {
                                    this.title = item.title
                                }))
                        }
                    }

                    else -> return false
                }

                return true
            }

            else -> return false
        }
    }

    /**
     * Runs when a screen is created. It binds commands whose context is the screen and, for user
     * screens, loads the cached metadata names and questions. Wizard screens get next and skip
     * before the type-specific commands, so a welcome screen gets all three.
     */
    override fun initItem(item: Container, isLater: Boolean) {
        if (item is ContainerWizardBase) {
            item.nextCommand = Command(this, item)
            item.skipCommand = Command(this, item)
        }

        // User data is loaded only in the non-later pass.
        if (item is ContainerUser && !isLater) {
            val ids = LinkedHashMap<Int, ContentValues>()
            database.query("UsersMetadatas", null).forEach { values ->
                ids[values.getAsInteger("id")] = values
            }

            item.metadatas.clear()
            // Profile screens list profileFields and other user screens list contactFields. A
            // field with no cached row gets an empty name.
            for (it in if (item is ContainerProfile) ProfileFields.profileFields else ProfileFields.contactFields) {
                val row = ids[it.code]
                item.metadatas.add(ContainerUser.IdentifiedName(it.code, row?.getAsString("name") ?: ""))
            }

            item.questions.clear()
            // Questions are indexed by identifier so answers can be attached in one pass. If two
            // questions share an identifier, only the later one receives answers.
            val identifiers = LinkedHashMap<String?, ContainerUser.QuestionDefinition>()
            database.query("UsersQuestions", Database.QueryBuilder().apply {
                this.orderBy("sorting", true)
            }).forEach { row ->
                val question = ContainerUser.QuestionDefinition().apply {
                    this@apply.identifier = row.getAsString("identifier")
                    this@apply.isRequired = row.getAsBoolean("isMandatory") == true
                    this@apply.text = row.getAsString("text") ?: ""
                    // A missing or unknown type code becomes Unknown.
                    this@apply.type = row.getAsInteger("typeId")?.run {
                        ContainerUser.QuestionType.byCode[this]
                    } ?: ContainerUser.QuestionType.Unknown
                }
                item.questions.add(question)

                identifiers[question.identifier] = question
            }

            val answerCriteria = Database.QueryBuilder().apply {
                this.orderBy("sorting", true)
            }
            // Answers whose question identifier matches no loaded question are dropped.
            database.query("UsersQuestionsAnswers", answerCriteria).forEach { row ->
                identifiers[row.getAsString("identifierQuestion")]?.let { question ->
                    question.options.add(ContainerUser.Option().apply {
                        this@apply.value = row.getAsString("identifier")
                        this@apply.label = row.get("text") as? String ?: ""
                    })
                }
            }
        }

        when (item) {
            is ContainerTerms -> {
                item.summary = Command(this, item)
                item.text = Command(this, item)
            }

            is ContainerLogin -> {
                item.forgotCommand = Command(this, item)
                item.loginCommand = Command(this, item)
                item.privacyCommand = Command(this, item)
            }

            is ContainerPassword -> {
                item.resetCommand = Command(this, item)
            }

            is ContainerWizardWelcome -> {
                item.startCommand = Command(this, item)
            }

            is ContainerProfile -> {
                item.privacyCommand = Command(this, item)
                item.saveCommand = Command(this, item)
                item.closeCommand = Command(this, item)

                // The profile starts as a copy of the model user, so edits stay on the screen
                // until saveCommand sends them.
                item.copyFrom(model.user)

                item.photoFile?.let { file ->
                    dataSource.createItem(file)
                }
            }

            is ContainerDashboard -> {
                item.profileCommand = Command(this, item)
                // The dashboard's user container is created through the data source; addItem
                // copies the model user into it.
                item.user = dataSource.createItem(ContainerUser())
            }

        }
    }

}
