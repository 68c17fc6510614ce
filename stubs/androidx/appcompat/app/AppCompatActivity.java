// Stand-in for androidx.appcompat's AppCompatActivity (appcompat 1.6.1 is served only as an AAR whose
// classes need R classes and theme resources that only Android's Gradle plugin links). A plain Activity.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}
