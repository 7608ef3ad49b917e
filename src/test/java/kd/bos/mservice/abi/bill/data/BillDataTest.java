/*
 * Checks that FieldTypeUtil maps field type codes 3 and 4 to the number and datetime designer
 * types, and that the unlisted code 99 falls back to string. It also checks that
 * FormMserviceUtil.getAppId wraps a failed service call in FormAPICallException with error code
 * 3002000 and keeps the underlying cause.
 */
package kd.bos.mservice.abi.bill.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.kingdee.abi.data.model.designtime.DesigningDataType;

import kd.bos.mservice.abi.bill.exception.FormAPICallException;

class BillDataTest {

    @Test
    void foldsFieldTypeCodesIntoDesignerTypes() {
        assertEquals(DesigningDataType.NUMBER, FieldTypeUtil.getDesignDataType(3));
        assertEquals(DesigningDataType.DATETIME, FieldTypeUtil.getDesignDataType(4));
        assertEquals(DesigningDataType.STRING, FieldTypeUtil.getDesignDataType(99));
    }

    @Test
    void wrapsAFailedServiceCall() {
        FormAPICallException e = assertThrows(FormAPICallException.class, () -> FormMserviceUtil.getAppId("bd_material"));
        assertEquals(3002000, e.getErrorCode());
        assertNotNull(e.getCause());
    }
}
