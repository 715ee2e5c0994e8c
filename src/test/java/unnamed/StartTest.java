package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsLogosThenMenuThenMap() {
        Host.start();
        Host.toMap();
        assertEquals(1, GameCanvas.mapScene.state);
    }
}
