package ftcore.valueObjects

import ftcore.FTResponse

/** A stored file on the server: Hash, Extension, Size, PixelWidth, PixelHeight, TakenOn. */
open class FTResponseResource : FTResponse()
