/**
 * An empty class that serves as sample content for the example's folder.
 */
class Main {
}
