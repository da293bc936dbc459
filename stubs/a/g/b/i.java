// Stand-in for AndroidX's NotificationCompat.Action under its shrunk name: a type only.
package a.g.b;

public class i {
}
