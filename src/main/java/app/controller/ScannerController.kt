/*
 * Opens a scanner screen from links and acts on the text it reads. executeCommand pushes a
 * ContainerScanner, initItem gives it a result Command and releaseItem clears it. When that
 * command reaches accept with the scanned text as owner, a type 2 scanner opens a website built
 * from the text externally. Any other type opens the text as a web address, or else the first
 * container from the language whose key equals it, and then posts a notification. accept returns
 * false if the scanner is not on top, the text is blank, or nothing handled it.
 */
package app.controller

import android.content.Context
import app.util.StringUtils
import app.command.Command
import app.container.Container
import app.parser.ContainerParser
import app.data.AppState
import app.data.Database
import app.model.NotificationBus
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerScanner
import com.alsator.template.valueObjects.ContainerWebsite
import java.net.URLEncoder

class ScannerController(
    appState: AppState,
    database: Database,
    context: Context,
    dataSource: DataSource
) : BaseHandler(appState, database, context, dataSource) {
    override fun accept(command: Command, owner: Any?, dryRun: Boolean): Boolean {
        (command.context as? ContainerScanner)?.let {
            // Only this scanner's result command is checked, and other commands fall through to
            // true.
            if (command === it.result) {
                // A scan that arrives while another screen is on top is refused.
                if (it === model.stack.peek()) {
                    // trimmed scan text, or null when it is empty
                    val value = (owner as? String).let { v -> if (!StringUtils.isBlank(v)) StringUtils.trim(v) else null }
                    if (value != null) {
                        // Once the text is non-blank, a dry run returns true without opening
                        // anything or notifying.
                        if (!dryRun) {
                            // Type 2 is what a targetType 15 link creates. The scan is URL-encoded
                            // as UTF-8, so spaces or "&" stay inside the query value.
                            if (it.type == 2) {
                                model.navigation.runCommand?.execute(dataSource.createItem(ContainerWebsite().also { website ->
                                    website.url = "https://events.example/Seller?scan=" + URLEncoder.encode(value, Charsets.UTF_8.name())
                                    website.openExternally = true
                                }), false)
                            } else {
                                var handled = false

                                if (value.startsWith("http") || value.startsWith("www")) {
                                    model.navigation.runCommand?.execute(dataSource.createItem(ContainerWebsite().also { website ->
                                        website.url = value
                                    }), false)
                                    handled = true
                                }
                                if (!handled) {
                                    // open the first container whose key matches the scan
                                    model.language?.let { language ->
                                        for (item in ContainerParser.findAll(language, Container::class.java)) {
                                            if (item.key == value) {
                                                // A key match whose run command does not return true
                                                // doesn't stop the search, and the next container
                                                // with that key is tried.
                                                if (model.navigation.runCommand?.execute(item, false) == true) {
                                                    handled = true
                                                    break
                                                }
                                            }
                                        }
                                    }
                                }
                                if (handled) {
                                    // The notification is posted only for handled scans, titled
                                    // with the trimmed text.
                                    NotificationBus.listener?.onNotify(
                                        NotificationBus.NotificationEvent().also { notification ->
                                            notification.priority = 5
                                            notification.title = value
                                        }
                                    )
                                } else return@accept false
                            }
                        }
                    } else return@accept false
                } else return@accept false
            }
        }
        return true
    }

    override fun releaseItem(container: Container, dryRun: Boolean) {
        if (container is ContainerScanner) {
            // This clears the command that initItem attached.
            container.result?.clear()
        }
    }

    override fun executeCommand(container: Container, owner: Any?, dryRun: Boolean): Boolean {
        when (container) {
            is ContainerLink -> {
                // 14: scanner, 15: seller scanner
                if (container.targetType == 14 ||
                    container.targetType == 15) {
                    if (!dryRun) {
                        // A link of type 15 gives a scanner of type 2, and one of type 14 gives
                        // type 1.
                        model.stack.push(dataSource.createItem(ContainerScanner(
                            if (container.targetType == 15)
                                2
                            else 1
                        ).also { item -> item.title = container.title }))
                    }
                    return true
                }
            }
        }
        return false
    }

    override fun initItem(container: Container, dryRun: Boolean) {
        (container as? ContainerScanner)?.let {
            // The scanner is the command's context, which accept checks before comparing it with
            // result.
            it.result = Command(this, it)
        }
    }
}
