package com.mitenia.aaml.zigbee;

/**
 * Define Enumerators to be used in the app for zigbee
 */
public class AylaZigbeeLibrary {

    /**
     * Each constant carries its numeric Zigbee Cluster Library cluster id, so that wire value can
     * be sent or matched without relying on the constant's ordinal.
     */
    public enum AylaZigbeeClusterId {
        /**
         * The ids are not contiguous (0x0002 and 0x000B to 0x000E are absent), so ordinal() cannot
         * stand in for getValue().
         */
        AylaZigbeeClusterId_Basic (0x0000),
        AylaZigbeeClusterId_PowerConfiguration (0x0001),
        AylaZigbeeClusterId_Identify (0x0003),
        AylaZigbeeClusterId_Groups (0x0004),
        AylaZigbeeClusterId_Scenes (0x0005),
        AylaZigbeeClusterId_OnOff (0x0006),
        AylaZigbeeClusterId_OnOffSwithConfiguration (0x0007),
        AylaZigbeeClusterId_LevelControl (0x0008),
        AylaZigbeeClusterId_Alarms (0x0009),
        AylaZigbeeClusterId_Time (0x000A),
        AylaZigbeeClusterId_BinaryInput (0x000F),
        AylaZigbeeClusterId_Commissioning (0x0015),
        /**
         * Ids above 0x00FF still fit in 16 bits; a narrower field would truncate them, e.g. 0x0101
         * kept as one byte would read as 0x01 and clash with PowerConfiguration.
         */
        AylaZigbeeClusterId_DoorLock (0x0101),
        AylaZigbeeClusterId_Thermostat (0x0201),
        AylaZigbeeClusterId_ThermostatUserInterfaceConfiguration (0x0204),
        AylaZigbeeClusterId_ColorControl (0x0300),
        AylaZigbeeClusterId_IlluminanceMeasurement (0x0400),
        AylaZigbeeClusterId_IlluminanceLevelSensing (0x0401),
        AylaZigbeeClusterId_TemperatureMeasurement (0x0402),
        AylaZigbeeClusterId_RelativeHumidityMeasurement (0x0405),
        AylaZigbeeClusterId_OccupancySensing (0x0406),
        AylaZigbeeClusterId_IASZone (0x0500),
        AylaZigbeeClusterId_IASACE (0x0501),
        AylaZigbeeClusterId_IASWD (0x0502);

        /**
         * Fixed at construction, so the id of a constant never changes at runtime.
         */
        private final int val;
        AylaZigbeeClusterId (int value){
            this.val = value;
        }

        /**
         * The numeric cluster id, in the range 0x0000 to 0x0502 for these constants.
         */
        public int getValue() {
            return val;
        }
    }

    // ZCL attribute types
    public enum AylaZigbeeAttribType {
        /**
         * Each constant's value is the attribute data type byte; the codes are sparse and grouped
         * by family, so ordinal() is not the type code.
         */
        AylaZigbeeAttribType_ZCL_NULL (0x00),
        /**
         * Within a width family the low bits follow the size: the code for n bytes is the family
         * base plus n - 1, e.g. 0x08 + 3 = 0x0b for 32-bit data.
         */
        AylaZigbeeAttribType_ZCL_GINT8 (0x08),     /* 8-bit data */
        AylaZigbeeAttribType_ZCL_GINT16(0x09),    /* 16-bit data */
        AylaZigbeeAttribType_ZCL_GINT24(0x0a),     /* 24-bit data */
        AylaZigbeeAttribType_ZCL_GINT32(0x0b),    /* 32-bit data */
        AylaZigbeeAttribType_ZCL_GINT40(0x0c),     /* 40-bit data */
        AylaZigbeeAttribType_ZCL_GINT48(0x0d),    /* 48-bit data */
        AylaZigbeeAttribType_ZCL_GINT56(0x0e),     /* 56-bit data */
        AylaZigbeeAttribType_ZCL_GINT64(0x0f),    /* 64-bit data */
        AylaZigbeeAttribType_ZCL_BOOL(0x10),    /* 1-byte 2 state */
        AylaZigbeeAttribType_ZCL_BMAP8(0x18),     /* 8-bit bit map */
        AylaZigbeeAttribType_ZCL_BMAP16(0x19),    /* 16-bit bit map */
        AylaZigbeeAttribType_ZCL_BMAP24(0x1a),     /* 24-bit bit map */
        AylaZigbeeAttribType_ZCL_BMAP32(0x1b),    /* 32-bit bit map */
        AylaZigbeeAttribType_ZCL_BMAP40(0x1c),     /* 40-bit bit map */
        AylaZigbeeAttribType_ZCL_BMAP48(0x1d),    /* 48-bit bit map */
        AylaZigbeeAttribType_ZCL_BMAP56(0x1e),     /* 56-bit bit map */
        AylaZigbeeAttribType_ZCL_BMAP64(0x1f),    /* 64-bit bit map */

        /**
         * Unsigned and signed integers are the general data codes with 0x18 and 0x20 added, e.g.
         * 0x09 + 0x18 = 0x21 for unsigned 16-bit.
         */
        AylaZigbeeAttribType_ZCL_UINT8(0x20),     /* unsigned 8-bit */
        AylaZigbeeAttribType_ZCL_UINT16(0x21),     /* unsigned 16-bit */
        AylaZigbeeAttribType_ZCL_UINT24(0x22),     /* unsigned 24-bit */
        AylaZigbeeAttribType_ZCL_UINT32(0x23),     /* unsigned 32-bit */
        AylaZigbeeAttribType_ZCL_UINT40(0x24),     /* unsigned 40-bit */
        AylaZigbeeAttribType_ZCL_UINT48(0x25),     /* unsigned 48-bit */
        AylaZigbeeAttribType_ZCL_UINT56(0x26),     /* unsigned 56-bit */
        AylaZigbeeAttribType_ZCL_UINT64(0x27),     /* unsigned 64-bit */

        AylaZigbeeAttribType_ZCL_INT8(0x28),     /* 8-bit data */
        AylaZigbeeAttribType_ZCL_INT16(0x29),     /* 16-bit data */
        AylaZigbeeAttribType_ZCL_INT24(0x2a),     /* 24-bit data */
        AylaZigbeeAttribType_ZCL_INT32(0x2b),     /* 32-bit data */
        AylaZigbeeAttribType_ZCL_INT40(0x2c),     /* 40-bit data */
        AylaZigbeeAttribType_ZCL_INT48(0x2d),     /* 48-bit data */
        AylaZigbeeAttribType_ZCL_INT56(0x2e),     /* 56-bit data */
        AylaZigbeeAttribType_ZCL_INT64(0x2f),     /* 64-bit data */

        AylaZigbeeAttribType_ZCL_ENUM8(0x30),     /* 8-bit enumeration */
        AylaZigbeeAttribType_ZCL_ENUM16(0x31),     /* 16-bit enumeration */

        AylaZigbeeAttribType_ZCL_FLOAT_SEMI(0x38),
        AylaZigbeeAttribType_ZCL_FLOAT_SINGLE(0x39),
        AylaZigbeeAttribType_ZCL_FLOAT_DOUBLE(0x3a),

        AylaZigbeeAttribType_ZCL_OSTRING(0x41),     /* octet string */
        AylaZigbeeAttribType_ZCL_CSTRING(0x42),     /* character string */
        /**
         * Long string types use codes 0x43 and 0x44, separate from the short octet and character
         * strings at 0x41 and 0x42.
         */
        AylaZigbeeAttribType_ZCL_LOSTRING(0x43),     /* long octet string */
        AylaZigbeeAttribType_ZCL_LCSTRING(0x44),     /* long character string */

        AylaZigbeeAttribType_ZCL_ARRAY(0x48),
        AylaZigbeeAttribType_ZCL_STRUCT(0x4c),
        AylaZigbeeAttribType_ZCL_SET(0x50),
        AylaZigbeeAttribType_ZCL_BAG(0x51),

        AylaZigbeeAttribType_ZCL_TOD(0xe0),     /* time of day */
        AylaZigbeeAttribType_ZCL_DATE(0xe1),     /* date */
        AylaZigbeeAttribType_ZCL_UTCT(0xe2),     /* UTC time */

        AylaZigbeeAttribType_ZCL_CLUSTER_ID(0xe8),
        AylaZigbeeAttribType_ZCL_ATTRIBUTE_ID(0xe9),
        AylaZigbeeAttribType_ZCL_BACNET_OID(0xea),  /* Bacnet oid */

        AylaZigbeeAttribType_ZCL_IEEE_ADDR(0xf0),     /* IEEE address */
        AylaZigbeeAttribType_ZCL_KEY_128(0xf1),     /* 128-bit key */

        /**
         * Code 0xff is the highest value a single type byte can hold, so every code in this enum
         * fits in one unsigned byte.
         */
        AylaZigbeeAttribType_ZCL_UNKNOWN(0xff);

        private final int val;
        AylaZigbeeAttribType (int value){
            this.val = value;
        }

        /**
         * Returns the type byte as a non-negative int from 0x00 to 0xff; casting it to byte makes
         * codes of 0x80 and above negative.
         */
        public int getValue() {
            return val;
        }

    }

}
