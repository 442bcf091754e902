/*
 * Shared integer constants: numeric bases, byte range bounds, and numbered level, stage, option
 * and flag values. A class that implements the interface can use them by their simple names.
 */
package net.rim.ippp.cache.html;

public interface TranscoderConstants {
    int HEX_BASE = 16;
    
    int DECIMAL_BASE = 10;
    
    int ZERO_VALUE = 0;
    
    int MAX_BYTE_VALUE = 255;
    
    int LEVEL_1 = 1;
    
    int LEVEL_2 = 2;
    
    int LEVEL_3 = 3;
    
    int LEVEL_4 = 4;
    
    int LEVEL_5 = 5;
    
    int LEVEL_6 = 6;
    
    int LEVEL_7 = 7;
    
    int LEVEL_8 = 8;
    
    int STAGE_1 = 1;
    
    int STAGE_2 = 2;
    
    int STAGE_3 = 3;
    
    int STAGE_4 = 4;
    
    int STAGE_5 = 5;
    
    int STAGE_6 = 6;
    
    int STAGE_7 = 7;
    
    int STAGE_8 = 8;
    
    int OPTION_1 = 1;
    
    int OPTION_2 = 2;
    
    int FLAG_1 = 1;
    
    int FLAG_2 = 2;
    
    /**
     * FLAG_1 through FLAG_8 are distinct powers of two, so ORed combinations stay unique; for
     * example, FLAG_1|FLAG_4 is 5.
     */
    int FLAG_4 = 4;
    
    int FLAG_8 = 8;
    
    int FLAG_ONE = 1;
}
