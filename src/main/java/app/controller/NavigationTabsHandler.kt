/*
 * Drives the app's navigation tabs and the container stack by giving every container a set of
 * commands that all route back to this handler's accept. When accept runs a container, it asks
 * executeCommand twice: first whether the container can run, then to run it. If the real run
 * returns false, the container is pushed onto the stack. Each stack push or pop, and each
 * replacement of the tab list, re-selects the tab that matches the top of the stack. Open and
 * release commands keep a per-container count, so a container is released only when it has been
 * released as often as it was opened.
 */
package app.controller

import android.content.Context
import android.net.Uri
import app.util.EnumUtils
import app.util.StringUtils
import app.command.Command
import app.data.AppState
import app.data.Database
import app.container.Container
import com.alsator.template.valueObjects.ContainerDashboard
import com.alsator.template.valueObjects.ContainerFeed
import com.alsator.template.valueObjects.ContainerFolder
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerInbox
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerPhone
import com.alsator.template.valueObjects.ContainerSlider
import com.alsator.template.valueObjects.ContainerStack
import com.alsator.template.valueObjects.ContainerWebsite
import com.alsator.template.valueObjects.Navigation
import java.beans.PropertyChangeEvent

class NavigationTabsHandler(model: AppState, database: Database, context: Context, dataSource: DataSource) :
    BaseHandler(model, database, context, dataSource), ContainerStack.Listener, Navigation.TabObserver {
    /**
     * Open count per container, raised by each non-validating open and lowered by each release; an
     * entry is removed when its count reaches zero.
     */
    val openCounts: LinkedHashMap<Container, Int>

    init {
        this.openCounts = LinkedHashMap<Container, Int>()
    }

    override fun unregister() {
        // The release command runs first, while it still exists, because navigate clears every
        // command of a container.
        val r: Command? = this.model.navigation.releaseCommand
        if (r != null) {
            r.execute(null, false)
        }
        this.dataSource.navigate(this.model.navigation)
        if(this.model.stack.listeners.contains(this)) {
            this.model.stack.listeners.remove(this)
        }
        this.model.navigation.removePropertyChangeListener(this)
        this.model.navigation.observer = null
        super.unregister()
    }

    override fun register() {
        super.register()
        // The navigation needs its commands before its open command can be read on the next line.
        this.dataSource.createItem(this.model.navigation)
        val p: Command? = this.model.navigation.openCommand
        if (p != null) {
            p.execute(null, false)
        }
        if(!this.model.stack.listeners.contains(this)) {
            this.model.stack.listeners.add(this)
        }
        this.model.navigation.addPropertyChangeListener(this)
        this.model.navigation.observer = this
        // Sets the initial selection, since no stack event has fired yet for the current top.
        selectActiveTab()
    }

    /**
     * Chooses the first link tab whose target type matches the container on top of the stack. If
     * no tab matches, the selection becomes null.
     */
    fun selectActiveTab() {
        var selectedTab: Container? = null
        for (loopTab in this.model.navigation.tabs) {
            // Only links can match, so other tab types are never selected.
            if (loopTab !is ContainerLink) {
                continue
            }
            // Tab type ordinals: 4 feed, 5 inbox, 2 home, 16 link target
            val isTabActive: Boolean = when (EnumUtils.ordinal(loopTab.targetType)) {
                4 -> this.model.stack.peek() is ContainerFeed
                5 -> this.model.stack.peek() is ContainerInbox
                2 -> this.model.stack.peek() is ContainerHome
                16 -> loopTab.target === this.model.stack.peek()
                else -> false
            }
            if (isTabActive) {
                selectedTab = loopTab
            }
            if (selectedTab != null) {
                break
            }
        }
        model.navigation.selectedTab = selectedTab
        // Notifies listeners even when the selection did not change.
        model.navigation.firePropertyChange(null, null, "tabSelected")
    }

    /**
     * Every command targets this handler, so executing any of them ends in accept, which tells
     * them apart by identity.
     */
    override fun <T : Container> createItem(container: T): T {
        container.openCommand = Command(this, container)
        container.addCommand = Command(this, container)
        container.attachCommand = Command(this, container)
        container.deleteCommand = Command(this, container)
        container.removeCommand = Command(this, container)
        container.releaseCommand = Command(this, container)
        container.runCommand = Command(this, container)
        // A list runs the row it is given the way runCommand runs its parameter.
        container.selectCommand = container.runCommand

        return container
    }

    /**
     * Back and up commands are created only when push is false, and releaseItem clears them under
     * the same condition.
     */
    override fun initItem(value: Container, push: Boolean) {
        if (!push) {
            value.backCommand = Command(this, value)
            value.upCommand = Command(this, value)
        }
    }

    override fun releaseItem(container: Container, push: Boolean) {
        if (!push) {
            if (container.backCommand != null) {
                container.backCommand!!.clear()
            }
            if (container.upCommand != null) {
                container.upCommand!!.clear()
            }
        }
    }

    /**
     * Clears the commands that createItem set, leaving back, up and select alone.
     */
    override fun navigate(navigation: Container) {
        if (navigation.openCommand != null) {
            navigation.openCommand!!.clear()
        }
        if (navigation.addCommand != null) {
            navigation.addCommand!!.clear()
        }
        if (navigation.attachCommand != null) {
            navigation.attachCommand!!.clear()
        }
        if (navigation.deleteCommand != null) {
            navigation.deleteCommand!!.clear()
        }
        if (navigation.removeCommand != null) {
            navigation.removeCommand!!.clear()
        }
        if (navigation.releaseCommand != null) {
            navigation.releaseCommand!!.clear()
        }
        if (navigation.runCommand != null) {
            navigation.runCommand!!.clear()
        }
    }

    /**
     * Returns whether the container can run when validate is true, and whether it ran when
     * validate is false. In accept, a false result from the real run makes the container be
     * pushed.
     */
    override fun executeCommand(container: Container, parameter: Any?, validate: Boolean): Boolean {
        var success = false
        if(parameter is Uri) {
            val linkText = parameter.toString()
            // A tel link is wrapped in a phone container and run through the phone branch below.
            if (linkText.contains("tel://")) {
                val phone = ContainerPhone()
                phone.setAttribute("PhoneNumber", linkText)

                // A non-validating call reports success even if the phone could not be opened.
                success = executeCommand(phone, null, validate) || !validate
            }
            else if (linkText.startsWith("mailto:")){
                success = openUrl(linkText, validate) || !validate
            }
            else {
                // Any other URI is shown in a website container pushed onto the stack, and it
                // always counts as runnable.
                if(!validate) {
                    val websiteContainer = ContainerWebsite()
                    websiteContainer.url = linkText
                    this.model.stack.push(dataSource.createItem(websiteContainer))
                }

                success = true
            }
        }
        // Folders are only decided here when validating; otherwise they fall through to the checks below
        else if (container is ContainerFolder && (container is ContainerSlider || validate)) {
            // A slider is never runnable here.
            if (container is ContainerSlider) {
                success = false
            } else {
                // A plain folder is runnable only if it has children, for example a folder with 0
                // children gives false.
                success = !container.children.isEmpty()
            }
        } else if (container is ContainerWebsite) {
            // A website to open externally is handed to the browser instead of being pushed.
            if (container.openExternally) {
                success = openUrl(container.url, validate)
            } else if (container.content != null) {
                // During validation this returns true; the real run returns false, so accept
                // pushes the website container.
                success = validate
            } else if (container.url != null) {
                success = validate
            }
        } else if (container is ContainerLink) {
            // Link types other than 16 and 2 leave success false.
            when (EnumUtils.ordinal(container.targetType)) {
                16 -> {
                    // Check if application link target container exists in stack
                    if (this.model.stack.contains(container.target!!)) {
                        // And remove all containers until target container
                        if(!validate) {
                            // Pops until the target is on top. The target is known to be in the
                            // stack, so the loop ends there.
                            while (this.model.stack.peek() !== container.target) {
                                this.model.stack.pop()
                            }
                        }
                        success = true
                    } else {
                        success =
                            this.model.navigation.runCommand != null && this.model.navigation.runCommand!!.execute(
                                container.target,
                                validate
                            )
                    }
                }
                // A home link is carried out by the navigation's back command.
                2 -> success =
                    (this.model.navigation.backCommand != null && this.model.navigation.backCommand!!.execute(
                        null,
                        validate
                    ))
            }
        } else if (container is ContainerPhone) {
            // The trim is used only to reject a blank number; the link is built from the untrimmed
            // attribute.
            val phonenumber = StringUtils.trim(container.getAttribute("PhoneNumber"))
            if (phonenumber != null && !phonenumber.isEmpty()) {
                var link = container.getAttribute("PhoneNumber")!!
                link = link.replace(" ", "")
                if (!link.startsWith("tel://")) {
                    link = "tel://$link"
                }
                success = openUrl(link, validate)
            }
        } else if (container is ContainerDashboard) {
            // Like a website, a dashboard validates as runnable but is pushed by accept.
            success = validate
        }
        return success
    }

    /**
     * Finds which of the container's commands fired by comparing it to each command field. It
     * returns true unless a branch rejects the command.
     */
    override fun accept(command: Command, parameter: Any?, validate: Boolean): Boolean {
        var container = command.context
        if (container is Container) {
            if (command === container.openCommand) {
                if (!validate) {
                    if (!this.openCounts.containsKey(container)) {
                        this.openCounts.put(container, 0)
                    }
                    // Each real open adds one, for example two opens give a count of 2.
                    this.openCounts.put(container, this.openCounts[container]!! + 1)
                    // A parameter of exactly true is passed on as the push flag, and anything else
                    // counts as false.
                    this.dataSource.initItem(container, parameter == true)
                }
            } else if (command === container.addCommand) {
                if (!validate) {
                    this.dataSource.addItem(container, parameter == true)
                }
            } else if (command === container.attachCommand) {
                if (!validate) {
                    this.dataSource.attachItem(container, parameter == true)
                }
            } else if (command === container.deleteCommand) {
                if (!validate) {
                    this.dataSource.deleteItem(container)
                }
            } else if (command === container.removeCommand) {
                if (!validate) {
                    this.dataSource.removeItem(container, parameter == true)
                }
            } else if (command === container.releaseCommand) {
                // Releasing a container that was never opened is refused, including during
                // validation.
                if (!this.openCounts.containsKey(container)) {
                    return false
                }
                if (!validate) {
                    if (this.openCounts[container]!! > 0) {
                        this.openCounts.put(container, this.openCounts[container]!! - 1)
                    }
                    // Only the last release calls releaseItem: after two opens, the first release
                    // leaves 1 and the second removes the entry.
                    if (this.openCounts[container] == 0) {
                        this.openCounts.remove(container)
                        this.dataSource.releaseItem(container, parameter == true)
                    }
                }
            } else if (command === container.backCommand) {
                // Back is possible only if one step up is possible.
                if (container.upCommand == null || !container.upCommand!!.execute(null, true)) {
                    return false
                } else {
                    if (!validate) {
                        // Goes up repeatedly while a validated up step still succeeds, popping as
                        // far as up allows.
                        while (container.upCommand != null && container.upCommand!!
                                .execute(
                                    null,
                                    true
                                )
                        ) {
                            container.upCommand?.execute(null, false)
                        }
                    }
                }
            } else if (command === container.upCommand) {
                // A non-null answer from the data source decides the up command by itself and
                // skips the stack check.
                val descendantPoped: Boolean? = this.dataSource.queryFlag(validate)
                if (descendantPoped != null) {
                    return descendantPoped
                }
                // A container not found in the stack is treated as if it were at the top.
                var depth = this.model.stack.indexOf(container)
                if (depth == -1) {
                    depth = this.model.stack.size - 1
                }
                // At depth 0 nothing is below, for example a single-entry stack gives 0 and up is
                // refused.
                if (depth < 1) {
                    return false
                }
                if (!validate) {
                    this.model.stack.pop()
                }
            }
            else if (command === container.runCommand) {
                // Check if given parameter is a Container
                // In which case, this must be the container to execute.
                container = if (parameter is Container) parameter else container
                // A container that fails validation is never run or pushed.
                if (!this.dataSource.executeCommand(container, parameter, true)) {
                    return false
                } else if (!validate && !this.dataSource.executeCommand(container, parameter, false)) {
                    // A container without an open command has no commands yet, so it is given them
                    // before it is pushed.
                    if (container.openCommand == null) {
                        this.dataSource.createItem(container)
                    }
                    this.model.stack.push(container)
                }
            }
        }
        return true
    }

    /** A tapped tab is run like any other container. */
    override fun setTabSelected(tab: Container, animated: Boolean) {
        tab.runCommand?.execute(null, false)
    }

    /**
     * Keeps the tab selection in step with the new top of the stack.
     */
    override fun onStackPush(stack: ContainerStack, element: Container) {
        selectActiveTab()
    }

    override fun onStackPop(stack: ContainerStack, element: Container?) {
        selectActiveTab()
    }

    override fun propertyChange(e: PropertyChangeEvent?) {
        super.propertyChange(e)
        // Only a replaced tab list on the navigation triggers re-selection here; other changes go
        // only to the base handler.
        if (e?.getSource() === this.model.navigation) {
            if (e?.getPropertyName() == "tabs") {
                this.selectActiveTab()
            }
        }
    }
}
