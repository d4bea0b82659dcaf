package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

// SKELETON: issue 7 makes it real.
public class SpeedTester {
}
