package com.evretec.retro.ringtones;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    @Test
    public void opensFromTheLauncherWithTheSoundsInOrder() throws Exception {
        Host host = new Host();
        host.launch();

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < host.activity.recyclerView.getChildCount(); i++) {
            rows.add(host.row(i).getText().toString());
        }
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.Audio154695_track_titles)), rows);
        System.out.println(host.screen());
    }
}
