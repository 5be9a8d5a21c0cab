/*
 * Declares a class whose main entry point does nothing when run.
 */
package calleno.sonaronboarder;

public class test {
    public static void main(String[] args) {
    }
}
