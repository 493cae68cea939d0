package no.dalletro.mobileticket.data.factory;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.Fee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeeListJsonFactoryTest {

    @Test
    public void orderLinesGiveTheFeesWithTheirCountsAndPricesPaid() throws Exception {
        ArrayList<Fee> fees = FeeListJsonFactory.parse("[{\"id\":\"1\",\"fee_id\":\"2\",\"count\":\"3\",\"price\":\"3000\",\"name\":\"child\"}]", false, 102, 10, 2);
        assertEquals(2, fees.get(0).feeId);
        assertEquals("child", fees.get(0).code);
        assertEquals(90f, fees.get(0).getPrice(), 0f);
        assertEquals(102, fees.get(0).sortIndex);
    }
}
