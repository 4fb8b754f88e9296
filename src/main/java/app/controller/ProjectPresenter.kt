/*
 * Turns downloaded event content into the model's container tree and keeps it current when new
 * content arrives. onRefresh queues one content request, and onItemAdded handles its responses in
 * two phases: first a timestamp, then a zip file that is unpacked into a folder named after that
 * timestamp. reloadProject reads the stored timestamp, parses system.xml and data.xml from that
 * folder, and filters the tree by the user's categories. It then picks a language, links the
 * specialised containers and publishes the navigation tabs and language to the model.
 * createContainer maps XML tags to container types during parsing, and propertyChange schedules a
 * reload when the user's category metadata changes.
 */
package app.controller

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import app.data.AppGlobals
import app.util.StringUtils

import com.dgtl.events.R
import com.alsator.template.valueObjects.ContainerAttendees
import com.alsator.template.valueObjects.ContainerChatbot
import com.alsator.template.valueObjects.ContainerDashboard
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerFolder
import com.alsator.template.valueObjects.ContainerGroup
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerImage
import com.alsator.template.valueObjects.ContainerLanguage
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerNavigation
import com.alsator.template.valueObjects.ContainerNotifications
import com.alsator.template.valueObjects.ContainerPdf
import com.alsator.template.valueObjects.ContainerPhone
import com.alsator.template.valueObjects.ContainerPhotobooth
import com.alsator.template.valueObjects.ContainerRecommendations
import com.alsator.template.valueObjects.ContainerRoot
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSessions
import com.alsator.template.valueObjects.ContainerSlider
import com.alsator.template.valueObjects.ContainerSpeaker
import com.alsator.template.valueObjects.ContainerText
import com.alsator.template.valueObjects.ContainerVideo
import com.alsator.template.valueObjects.ContainerWebsite
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestContent

import app.model.ProfileFields
import app.model.UserProperty
import app.style.Theme
import time.TimeSpan
import app.data.AppState
import app.data.Database
import app.container.Container
import app.container.ContainerList2
import app.base.ContainerBase
import app.parser.ContainerFactory
import app.parser.ContainerParser
import app.parser.ProjectXml
import app.parser.SystemXml
import app.parser.XmlFileAttribute

import java.beans.PropertyChangeEvent
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale

import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory

import org.xml.sax.InputSource
import org.xml.sax.SAXException

class ProjectPresenter(appState: AppState, database: Database, context: Context, dataSource: DataSource) :
        BaseHandler(appState, database, context, dataSource), ContainerFactory {

    /**
     * Shared by parseTimestamp, which tries this date-and-time pattern first.
     */
    val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    /**
     * Fallback pattern for values that carry only a day, tried after dateTimeFormat fails.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    override fun onRefresh() {
        // Adds at most one pending content request, so repeated refreshes do not queue duplicates
        // while one is still in the list.
        if (!model.requests.any { it is RequestContent }) {
            model.requests.add(RequestContent())
        }
    }

    override fun register() {
        super.register()
        // Shows content from the last stored timestamp folder at once, before any refresh has
        // finished.
        reloadProject()
    }

    override fun onItemAdded(collection: ContainerList2<RequestBase>, element: RequestBase) {
        // Only finished responses are handled. Each response is removed below so it is processed
        // once.
        if (collection != model.responses) return

        when (element) {
            is RequestContent -> {
                collection.remove(element)

                // Second phase: the zip download. A status of 0 is treated as success, and any
                // other status leaves the current content as it is.
                if (element.getBoolean("IsFileRequest")) {
                    val code = element.response?.status
                    if (code != null && code == 0) {
                        val timestamp = element.getValue("Timestamp") as String
                        // The target folder is cleared first so files from an earlier partial
                        // unpack do not mix with the new content.
                        val directory = File(model.project.projectDirectory, timestamp)
                        directory.deleteRecursively()

                        AppGlobals.unzip(context, element.targetFile!!, directory)
                        // The archive is deleted once it is unpacked, so only the timestamp
                        // folders stay in the project directory.
                        element.targetFile!!.delete()

                        val lastTimestamp = readSetting(this, UserProperty.ContentTimestamp)
                        // Drops the previous content folder only when it differs from the new one.
                        // Example: stored "A", new "B" means B is unpacked, A is deleted, and the
                        // setting becomes "B".
                        if (lastTimestamp != null && lastTimestamp != timestamp) {
                            File(model.project.projectDirectory, lastTimestamp).deleteRecursively()
                        }

                        // Must be written before reloadProject, which finds its folder through
                        // this setting.
                        writeSetting(UserProperty.ContentTimestamp, timestamp)

                        reloadProject()
                    }
                } else {
                    // First phase: the response only tells which content timestamp is current.
                    val response = element.response
                    if (response is RequestContent.ResponseContent) {
                        if (response.getValue("Timestamp") != null) {
                            val timestamp = response.getValue("Timestamp").toString()
                            // The content for this timestamp is already unpacked, so nothing is
                            // downloaded. A reload happens only if the stored timestamp points
                            // elsewhere.
                            if (File(model.project.projectDirectory, timestamp).exists()) {
                                if (readSetting(this, UserProperty.ContentTimestamp) != timestamp) {
                                    writeSetting(UserProperty.ContentTimestamp, timestamp)
                                    reloadProject()
                                }
                                return
                            }
                            // The flag and timestamp travel with the request so the file branch
                            // above knows this is the download and which folder to unpack into.
                            val fileRequest = RequestContent()
                            fileRequest.setValue(true, "IsFileRequest")
                            fileRequest.targetFile = File(model.project.projectDirectory, "data.zip")
                            fileRequest.setValue(timestamp, "Timestamp")
                            model.requests.add(fileRequest)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for null input or when neither pattern matches. hasTime is true only when the
     * date-and-time pattern parsed, so a value with just a day part gives a TimeSpan without time.
     */
    fun parseTimestamp(value: String?): TimeSpan? {
        if (value == null) return null
        var date: Date? = null
        var hasTime = false
        try {
            date = dateTimeFormat.parse(value)
            hasTime = true
        } catch (ignored: Exception) {
        }

        if (date == null) {
            try {
                date = dateFormat.parse(value)
            } catch (ignored: Exception) {
            }
        }
        if (date == null) return null
        return TimeSpan(date, hasTime)
    }

    fun reloadProject() {
        // Reset first so an early return below leaves no stale categories value for propertyChange
        // to compare against.
        lastMetadataValue = null

        model.language = null
        model.navigation.tabs.clear()
        model.navigation.selectedTab = null
        // The model's language and navigation are cleared before loading, so listeners see an
        // empty state if any later step returns early.
        model.navigation.firePropertyChange(null, null, "tabSelected")
        model.navigation.history.clear()

        val cachedMetadataValue: String

        val projectFile = model.project.id ?: return
        // Without a project id or a stored content timestamp there is nothing to load, and the
        // cleared state stays.
        cachedMetadataValue = readSetting(this, UserProperty.ContentTimestamp) ?: return

        // The parser creates containers through this presenter's createContainer.
        val parser = ContainerParser(this)
        val directory = File(model.project.projectDirectory, cachedMetadataValue)

        val projectFileXml = File(directory, "project.xml")
        if (projectFileXml.exists()) {
            // During the project.xml parse the parser acts as its own factory. The previous
            // factory is restored afterwards so data.xml is built through createContainer again.
            val changeSymbols = parser.factory
            parser.factory = parser
            val projectXml = parser.parse(projectFileXml) as ProjectXml
            parser.factory = changeSymbols
        }

        val systemFile = File(directory, "system.xml")
        val systemXml: SystemXml?
        if (systemFile.exists()) {
            // system.xml is read with SAX, with the parser as content handler and a fresh
            // SystemXml to fill. Errors are only logged, and whatever was filled before the error
            // is kept.
            parser.parsingSystem = true

            parser.skipUnknown = false
            parser.systemXml = SystemXml()

            try {
                val spf = SAXParserFactory.newInstance()
                val saxParser = spf.newSAXParser()
                val xmlReader = saxParser.xmlReader
                xmlReader.contentHandler = parser
                FileInputStream(systemFile).use { xmlReader.parse(InputSource(it)) }
            } catch (e: ParserConfigurationException) {
                Log.e("SAX XML", "sax parse error", e)
            } catch (e: SAXException) {
                Log.e("SAX XML", "sax error", e)
            } catch (e: IOException) {
                Log.e("SAX XML", "sax parse io error", e)
            }
            systemXml = parser.systemXml
        } else {
            systemXml = null
        }
        // Left null when system.xml is missing, so the data.xml parse below runs without system
        // data.
        parser.systemXml = systemXml

        val containerFile = File(directory, "data.xml")
        // If data.xml does not yield a ContainerRoot, the model stays without a language.
        val root = parser.parse(containerFile) as? ContainerRoot ?: return

        // Nodes that are not Container come from unknown tags, for which createContainer returns a
        // bare ContainerBase. They are unlinked from their parents here.
        for (item in ContainerParser.findAll(root, ContainerBase::class.java)) {
            if (item !is Container) {
                item.parent!!.children.remove(item)
                item.parent = null
            }
        }

        val allowedCategories = LinkedHashSet<String>()
        // metadata field 9 holds the user's categories
        lastMetadataValue = model.user.getMetadataValue(9)
        val categories = model.user.getMetadataValue(9)
        if (categories != null) {
            for (element in categories.split("###")) {
                allowedCategories.add(element)
            }
        }

        // A container with no Categories attribute is always kept. Otherwise it is kept if any of
        // its comma-separated categories is allowed. Example: "a,b" with allowed {b, c} is kept,
        // and "d" is removed. Values are not trimmed.
        for (item in ContainerParser.findAll(root, Container::class.java)) {
            val itemCategories = LinkedHashSet<String>()

            val strCategories = item.getAttribute("Categories")
            if (strCategories != null) {
                for (element in strCategories.split(",")) {
                    itemCategories.add(element)
                }
            }

            if (itemCategories.isEmpty()) continue

            var contains = false
            for (item in allowedCategories) {
                if (itemCategories.contains(item)) {
                    contains = true
                    break
                }
            }

            if (!contains) {
                item.parent!!.children.remove(item)
                item.parent = null
            }
        }

        // Each group is replaced by its children in order at the group's position, and each child
        // takes the group's userId as ownerId. Example: [X, G(c1, c2), Y] becomes [X, c1, c2, Y].
        for (container in ContainerParser.findAll(root, ContainerGroup::class.java)) {
            var index = container.parent!!.children.indexOf(container)
            for (child in container.children) {
                container.parent!!.children.add(index, child)
                (child as Container).ownerId = container.userId
                child.parent = container.parent
                index++
            }
            container.parent!!.children.remove(container)
            container.parent = null
        }

        var language: ContainerLanguage? = null
        // Takes the first top-level language, then replaces it with any language whose
        // TwoDigitISOCode equals the app's language_code resource. If several match, the last one
        // wins.
        if (!root.children.isEmpty()) {
            val code = context!!.resources.getString(R.string.language_code)
            for (item in root.children) {
                if (item is ContainerLanguage) {
                    if (language == null || item.getAttribute("TwoDigitISOCode") == code) {
                        language = item
                    }
                }
            }
        }

        // Without a language the model keeps language null and empty navigation.
        if (language == null) return

        // The first photobooth found anywhere is moved under the language so the walk below, which
        // starts at the language, reaches it.
        var photobooth = ContainerParser.findAll(root, ContainerPhotobooth::class.java).firstOrNull()
        if (photobooth != null) {
            photobooth.parent!!.children.remove(photobooth)
            language.children.add(photobooth)
            photobooth.parent = language
        }

        // The walk is taken as a list before any container is detached below, so detached
        // containers are still processed. sessionOwners lets sessions reuse speakers found in the
        // tree.
        val includedItems = ArrayList<Container>()
        val sessionOwners = LinkedHashMap<String, ContainerSpeaker>()

        for (item in ContainerParser.findAll(language, Container::class.java)) {
            includedItems.add(item)

            if (item is ContainerSpeaker && item.getAttribute("UserId") != null) {
                val userId = item.getAttribute("UserId")!!
                sessionOwners[userId] = item
            }
        }

        for (item in includedItems) {
            val attributes = item.attributes
            if (attributes != null) {
                for (attribute in attributes) {
                    // Only file attributes with one of the four names below become a
                    // ContainerFile. Others are skipped before being registered.
                    val file = attribute as? XmlFileAttribute ?: continue
                    val containerFile = ContainerFile()
                    when (file.name) {
                        "IconFileHash" -> item.icon = containerFile
                        "IconActiveFileHash" -> item.iconActive = containerFile
                        "FileHash" -> item.file = containerFile
                        "PreviewFileHash" -> item.previewFile = containerFile
                        else -> continue
                    }

                    containerFile.fileName = file.value
                    containerFile.pixelWidth = file.width
                    containerFile.pixelHeight = file.height
                    // file state: 3 image, 2 video, 1 other file
                    when (file.type) {
                        "Image" -> containerFile.fileState = 3
                        "Video" -> containerFile.fileState = 2
                        else -> containerFile.fileState = 1
                    }

                    // Each ContainerFile is registered with the data source before the container
                    // that uses it.
                    dataSource.createItem(containerFile)
                }
            }

            // The icon code is read as hexadecimal and stored as a one-character string. Example:
            // "f007" becomes the single character U+F007.
            val iconCode = item.iconCode()
            if (iconCode != null) {
                val unicode = iconCode.toInt(16).toChar()
                val code = String.format("%s", unicode)
                item.setAttribute("IconCode", code)

                val font = Theme.fontRegular
                // Missing or unparsable colours fall back to the null default.
                item.iconColor = Theme.ThemeHelpers.parseColor(item.getAttribute("IconCodeColor"), null)
                item.iconBackgroundColor = Theme.ThemeHelpers.parseColor(item.getAttribute("IconCodeColorBackground"), null)
            }

            if (item is ContainerFolder) {
                // The folder's containers are a copy of its current children, and listeners are
                // told the list changed.
                val containers = ArrayList<Container>()
                for (child in item.children) {
                    containers.add(child as Container)
                }
                item.containers = containers
                item.firePropertyChange(null, null, "containers")
            }

            if (item is ContainerLink) {
                val target = item.getAttribute("TargetName")
                if (target != null) {
                    // Reserved {…} names select a built-in target. Any other name, or no name at
                    // all, gives type 1.
                    when (target) {
                        "{home}" -> item.targetType = 3
                        "{qrcode}" -> item.targetType = 9
                        "{qrscan}" -> item.targetType = 14
                        "{contacts}" -> item.targetType = 10
                        "{chatbot}" -> item.targetType = 16
                        "{qrscan_seller}" -> item.targetType = 15
                        "{concierge}" -> item.targetType = 13
                        "{agenda}" -> item.targetType = 4
                        "{likes}" -> item.targetType = 7
                        "{inbox}" -> item.targetType = 6
                        "{feed}" -> item.targetType = 5
                        "{my_photos}" -> item.targetType = 11
                        "{pictures}" -> item.targetType = 11
                        "{moments}" -> item.targetType = 12
                        "{privacy}" -> item.targetType = 8
                        "{logout}" -> item.targetType = 2
                        else -> item.targetType = 1
                    }
                } else {
                    item.targetType = 1
                }

                // plain target names may point to another container
                if (item.targetType == 1 && item.getAttribute("TargetName") != null) {
                    // The first container in this language whose LinkName or userId equals the
                    // target name is linked, with type 17. If none matches, the link stays at type
                    // 1.
                    for (container in includedItems) {
                        if (item.getAttribute("TargetName") == container.getAttribute("LinkName") || item.getAttribute("TargetName") == container.userId) {
                            item.targetType = 17
                            item.target = container
                            break
                        }
                    }
                }
            }

            if (item is ContainerText) {
                val style = item.getAttribute("TextStyle")
                if (style == "Headline") {
                    item.style = 2
                } else {
                    item.style = 1
                }
            }

            if (item is ContainerImage) {
                // The file-attribute loop above has already run for this item, so the preview
                // reuses the image set from FileHash.
                item.previewFile = item.file
            }

            if (item is ContainerDashboard) {
                // Dashboards are unlinked from the tree but still registered with the data source
                // at the end of this loop.
                item.parent!!.children.remove(item)
                item.parent = null
            } else if (item is ContainerPhotobooth) {
                // The photobooth is detached and kept on the language instead. Only its image
                // children become its images.
                photobooth = item
                language.photobooth = photobooth
                item.parent!!.children.remove(item)
                item.parent = null

                for (child in item.children) {
                    if (child is ContainerImage) {
                        photobooth.images.add(child)
                    }
                }
            } else if (item is ContainerWebsite) {
                item.isPersonalized = item.getAttribute("IsPersonalized") == "1"
                if (item.getAttribute("Path") != null) {
                    val path = item.getAttribute("Path")!!
                    var trimmedPath = path.trim().replace(" ", "%20")
                    if (!trimmedPath.startsWith("http")) {
                        trimmedPath = "http://$trimmedPath"
                    }
                    item.url = trimmedPath
                }
            } else if (item is ContainerVideo) {
                item.autoplay = item.getAttribute("Autplay") == "1"
            } else if (item is ContainerSpeaker) {
                item.userId = item.getAttribute("UserId")
            } else if (item is ContainerSession) {
                // StartsOn and EndsOn go through parseTimestamp, so they are null when missing or
                // unparsable. Topics are split on commas and trimmed.
                item.owner = parseTimestamp(item.getAttribute("StartsOn"))
                item.guest = parseTimestamp(item.getAttribute("EndsOn"))
                item.isActive = item.getAttribute("IsMyAgendaEnabled") == "1"
                if (!StringUtils.trim(item.getAttribute("Topics")).isNullOrEmpty()) {
                    val events = item.getAttribute("Topics")!!

                    for (str in events.split(",")) {
                        item.events.add(str.trim())
                    }
                }
                if (!StringUtils.trim(item.getAttribute("UserId")).isNullOrEmpty()) {
                    val split = item.getAttribute("UserId")!!
                    // Each comma-separated id is matched exactly against the known speakers. An
                    // unknown id creates a speaker that is registered and cached, so later
                    // sessions share it.
                    for (userId in split.split(",")) {
                        val speaker: ContainerSpeaker?
                        if (sessionOwners.containsKey(userId)) {
                            speaker = sessionOwners[userId]!!
                            item.notes.add(speaker)
                        } else {
                            speaker = ContainerSpeaker()
                            sessionOwners[userId] = speaker
                            item.notes.add(speaker)
                            speaker.userId = userId
                            dataSource.createItem(speaker)
                        }
                        speaker.sessions.add(item)
                        if (speaker.sessions.size > 1) {
                            // Keeps each speaker's sessions ordered by their start value.
                            speaker.sessions.sortWith(SessionDateComparator())
                        }
                    }
                }
            } else if (item is ContainerChatbot) {
                // The chatbot is detached from the tree and kept on the language. Its
                // conversation, message and answer lists are built from the children, each with a
                // back-reference to its parent.
                language.chatbot = item
                item.parent!!.children.remove(item)
                item.parent = null

                for (child in item.children) {
                    if (child is ContainerChatbot.Conversation) {
                        item.conversations.add(child)
                        child.isStarted = child.getAttribute("PlayMultiple") == "1"
                        child.isFinished = child.getAttribute("LinkedOnly") == "1"
                        child.start = parseTimestamp(child.getAttribute("TriggeredAfter"))
                        child.end = parseTimestamp(child.getAttribute("TriggeredUntil"))
                        for (subChild in child.children) {
                            if (subChild is ContainerChatbot.Message) {
                                child.messages.add(subChild)
                                subChild.conversation = child
                                for (subSubChild in subChild.children) {
                                    if (subSubChild is ContainerChatbot.Answer) {
                                        subChild.answers.add(subSubChild)
                                        subSubChild.message = subChild
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (item is ContainerSlider) {
                // Only image children become slider items.
                for (child in item.children) {
                    if (child is ContainerImage) {
                        item.items.add(child)
                    }
                }
            } else if (item is ContainerRecommendations) {
                for (child in item.children) {
                    // Each tile's ValidFrom and ValidTo go through parseTimestamp, so they are
                    // null when missing or unparsable.
                    if (child is ContainerRecommendations.Tile) {
                        item.tiles.add(child)

                        child.primaryAction = parseTimestamp(child.getAttribute("ValidFrom"))
                        child.secondaryAction = parseTimestamp(child.getAttribute("ValidTo"))
                    }
                }
            }

            // Every container found under the language is registered, including those detached
            // from the tree above.
            dataSource.createItem(item)
        }

        val children = language.children
        // The loop runs over a copy because navigation containers are removed from the language's
        // children inside it. If there are several, the last one's children become the tabs.
        for (child in ArrayList(children)) {
            if (child is ContainerNavigation) {
                child.parent!!.children.remove(child)
                child.parent = null
                val children2 = ArrayList<Container>()
                for (item in child.children) {
                    children2.add(item as Container)
                }
                val navigationTabs = model.navigation
                navigationTabs.tabs = children2
                navigationTabs.firePropertyChange(null, null, "tabs")
            }
        }

        // Published only after the tree is final, so listeners never see a half-built language.
        model.language = language

        // A home screen on top of the stack is swapped for a new one, so initItem fills it from
        // the new language.
        if (model.stack.peek() is ContainerHome) {
            model.stack.pop()
            model.stack.push(dataSource.createItem(ContainerHome().also { it.homeType = 1 }))
        }
    }

    /**
     * For text containers, placeholders in the Text attribute are replaced with the user's
     * metadata. Other containers are left unchanged.
     */
    override fun addItem(item: Container, addNotification: Boolean) {
        if (item is ContainerText) {
            val text = item.attributes?.firstOrNull { it.name == "Text" }

            if (text != null) {
                val value = text.value
                if (value != null)
                    item.setAttribute(text.name, replaceMetadataPlaceholders(value))
            }
        }
    }

    /**
     * Orders sessions by the date of their owner value. compareValues puts null first, so
     * non-sessions and sessions without a start sort before dated ones.
     */
    class SessionDateComparator : Comparator<Any> {
        override fun compare(o1: Any?, o2: Any?): Int {
            return compareValues((o1 as? ContainerSession)?.owner?.date, (o2 as? ContainerSession)?.owner?.date)
        }
    }

    /**
     * Several tags share one class, and the chatbot answer tags pass 1 or 2 to Answer. An unknown
     * tag returns a plain ContainerBase, which reloadProject later removes from the tree.
     */
    override fun createContainer(tag: String?): ContainerBase {
        when (tag) {
            "Root" -> return ContainerRoot()
            "Chatbot" -> return ContainerChatbot()
            "ChatbotConversation" -> return ContainerChatbot.Conversation()
            "ChatbotMessage" -> return ContainerChatbot.Message()
            "ChatbotMessageSurvey" -> return ContainerChatbot.Message()
            "ChatbotAnswerQuestion" -> return ContainerChatbot.Answer(2)
            "ChatbotAnswerInput" -> return ContainerChatbot.Answer(2)
            "ChatbotAnswerSurvey" -> return ContainerChatbot.Answer(1)
            "ChatbotAnswerSeller" -> return ContainerChatbot.Answer(1)
            "ChatbotAnswerOption" -> return ContainerChatbot.Answer(1)
            "Language" -> return ContainerLanguage()
            "Dashboard" -> return ContainerDashboard()
            "Photobooth" -> return ContainerPhotobooth()
            "Slider" -> return ContainerSlider()
            "Image" -> return ContainerImage()
            "Text" -> return ContainerText()
            "Recommendations" -> return ContainerRecommendations()
            "RecommendationsTile" -> return ContainerRecommendations.Tile()
            "Link" -> return ContainerLink()
            "PDF" -> return ContainerPdf()
            "Navigation" -> return ContainerNavigation()
            "Folder" -> return ContainerFolder()
            "Group" -> return ContainerGroup()
            "Website" -> return ContainerWebsite()
            "Speaker" -> return ContainerSpeaker()
            "SessionFolder" -> return ContainerSessions().also { it.mode = 1 }
            "Session" -> return ContainerSession()
            "Notifications" -> return ContainerNotifications()
            "Users" -> return ContainerAttendees()
            "Phone" -> return ContainerPhone()
            "Video" -> return ContainerVideo()
        }

        if (AppGlobals.debug == 1) {
            Log.d("DEBUG", String.format(Locale.US, "Ignored container type: %s", tag))
        }

        return ContainerBase()
    }

    override fun executeCommand(item: Container, parameter: Any?, fromVoiceCommand: Boolean): Boolean {
        when (item) {
            is ContainerPdf -> {
                // Returns true only for PDF containers, and only when the command came from voice.
                return fromVoiceCommand
            }
            else -> return false
        }
    }

    /**
     * Categories value used by the last load, and the handler that holds a pending delayed reload.
     */
    var lastMetadataValue: String? = null
    var refreshHandler: Handler? = null

    override fun propertyChange(evt: PropertyChangeEvent?) {
        super.propertyChange(evt)

        if (evt != null && evt.source == model.user && evt.propertyName == "metadatas") {
            // Any pending reload is cancelled first, so a burst of metadata changes ends in at
            // most one reload, 100 ms after the last change that altered the categories.
            refreshHandler?.removeCallbacksAndMessages(null)

            // If the categories still equal the value from the last load, no reload is scheduled.
            if (lastMetadataValue == model.user.getMetadataValueFor(ProfileFields.ProfileField.Categories)) return

            refreshHandler = Handler(Looper.getMainLooper())
            refreshHandler!!.postDelayed({ reloadProject() }, 100)
        }
    }

    override fun initItem(item: Container, addNotification: Boolean) {
        // Gives a home container the children of the current language. It returns early when the
        // home already has this language, so repeated calls do nothing until reloadProject
        // publishes a new one.
        if (item is ContainerHome) {
            if (item.language == model.language) return
            item.language = model.language
            val languageChildren = ArrayList<Container>()
            val language = model.language
            if (language != null && language.children != null) {
                for (child in language.children) {
                    languageChildren.add(child as Container)
                }
            }
            item.updateLanguage(model.language?.code)
            item.containers = languageChildren
            item.firePropertyChange(null, null, "containers")
        }
    }
}
