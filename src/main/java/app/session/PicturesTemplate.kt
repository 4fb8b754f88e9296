package app.session

import android.annotation.SuppressLint
import android.content.Context
import app.container.Container
import app.widget.Bounds
import com.alsator.template.valueObjects.ContainerPictures
import java.beans.PropertyChangeEvent

/** The picture gallery as a list of pictures; tapping one runs it, which opens it in a slider. */
@SuppressLint("ViewConstructor")
class PicturesTemplate(container: Container, bounds: Bounds, context: Context) : ContainerListTemplate(container, bounds, context) {

    override fun collectItems(): List<Container> = (container as ContainerPictures).items

    override fun propertyChange(event: PropertyChangeEvent?) {
        super.propertyChange(event)
        if (event?.source === container && event.propertyName == "pictures") post { loadContainers() }
    }
}
