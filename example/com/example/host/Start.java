package com.example.host;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command's entry (./start SCRIPT): plays the script given as -Dscript with the Host under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void play() throws Exception {
        new Host(System.out).run(Files.readAllLines(Paths.get(System.getProperty("script"))));
    }
}
