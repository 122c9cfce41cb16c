/*
 * Checks that MessageDTO written by the com.fasterxml mapper can be read by the org.codehaus
 * mapper the controllers use, and that DbDetails masks passwords.
 */
package com.melletra.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class DtoTest {

    @Test
    void messageWrittenByJackson2IsReadByTheControllersMapper() throws Exception {
        String json = new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(new MessageDTO<>("Springfield"));
        // A message built from data alone must be written without an error key.
        assertFalse(json.contains("\"error\""));
        MessageDTO<?> read = new org.codehaus.jackson.map.ObjectMapper().readValue(json, MessageDTO.class);
        assertEquals("Springfield", read.getData());
        // Constructing with data only leaves the status as success.
        assertEquals("success", read.getStatus());

        // Reading must not fail on the extra _class and _id fields, and the stored status is kept.
        MessageDTO<?> stored = new com.fasterxml.jackson.databind.ObjectMapper()
                .readValue("{\"_class\":\"x\",\"_id\":\"1\",\"status\":\"error\",\"data\":\"d\"}", MessageDTO.class);
        assertEquals("error", stored.getStatus());
    }

    @Test
    void passwordIsMaskedWithOneBulletPerCharacter() {
        DbDetails row = new DbDetails();
        row.setGridDbMaskPwdCol("s3cr3t");
        // Each of the six password characters becomes one bullet.
        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022", row.getGridDbMaskPwdCol());
    }
}
