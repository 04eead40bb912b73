/**
 * Stand-in for the licence service's client: it always refuses. Nothing creates it while
 * GameScreen keeps its licence check switched off.
 */
public class LicenseCheck {

    public LicenseCheck(GameScreen screen, String productId) {
    }

    public boolean isLicensed() {
        return false;
    }

    public void open() {
    }

    public void draw() {
    }
}
