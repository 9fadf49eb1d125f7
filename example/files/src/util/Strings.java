/**
 * An empty class that serves as sample content in a subfolder.
 */
class Strings {
}
