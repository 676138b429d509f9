/*
 * Stand-in for mobile_scanner's Barcode.data extension: the map a barcode is sent to Flutter as.
 */
package unnamed;

import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.HashMap;
import java.util.Map;

public final class BarcodeMapper {
    private BarcodeMapper() {
    }

    public static Map<String, Object> toMap(Barcode barcode) {
        Map<String, Object> map = new HashMap<>();
        map.put("rawValue", barcode.getRawValue());
        map.put("displayValue", barcode.getDisplayValue());
        map.put("format", barcode.getFormat());
        map.put("type", barcode.getValueType());
        return map;
    }
}
