package com.zalrafen.athena.mifare;

import android.util.Log;

import com.selnovel.smartcardio.Card;
import com.selnovel.smartcardio.CardChannel;
import com.selnovel.smartcardio.CommandAPDU;
import com.selnovel.smartcardio.ResponseAPDU;
import com.zalrafen.biometrics.ApduCommand;

import java.util.Arrays;

/**
 * All state lives in static fields, so calls on different cards or threads share mData, mSW1, mSW2
 * and the loaded key.
 */
public class AthenaMifareCommands {

    private static String TAG = AthenaMifareCommands.class.getName();

    /** Block size that is to be used for reading and writing data to the Mifare Card */
    private final static int MIFARE_BLOCK_SIZE_IN_BYTES = 16;

    /** Store data that is retrieved from the APDU execution */
    public static byte[] mData;

    /** Status word 1 from the execution of APDU command */
    public static Byte mSW1 = (byte) 0x63;

    /** Status word 2 from the execution of APDU command */
    public static Byte mSW2 = (byte) 0x00;

    /** Key type */
    private static int mKeyType = 0;

    /** Key Number */
    private static Byte mKeyNumber = (byte) 0x00;

    /** Load Authentication Key data */
    private static byte[] mKey = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

    /**
     * Send the Get UID command to the card.
     *
     * @param card Target card.
     */
    public static void GetUID(Card card) {

        try {
            byte[] getuidcommand = { (byte) 0xFF, (byte) 0xCA, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

            // The UID is left in mData.
            executeAPDU(card, getuidcommand);
        }
        catch(Exception ex) {
            Log.d(TAG, "openDevice: Exception - " + ex);
        }
    }

    /**
     * Load a key into the Athena reader
     * @param card Target card.
     * @param key_type 0 for key type A, 1 for key type B.
     * @param key_number Key slot number.
     * @param key_data Key bytes.
     * @return True if the APDU was executed.
     */
    public static Boolean LoadAuthenticationKeys(Card card, int key_type, byte key_number, byte[] key_data) {

        Log.d(TAG, "LoadAuthenticationKeys: Creating Load Authentication Keys APDU");

        ApduCommand apdu_command;
        // The type, slot and key are kept so that later authentication and cross-sector calls
        // reuse them.
        mKeyNumber = key_number;
        mKeyType = key_type;
        mKey = key_data;

        if (key_type == 0) {
            // P1 0x60 selects key A and 0x61 key B in these reader commands.
            apdu_command = new ApduCommand((byte) 0xff, (byte) 0x82, (byte) 0x60,
                    key_number, mKey);
        } else if (key_type == 1) {
            apdu_command = new ApduCommand((byte) 0xff, (byte) 0x82, (byte) 0x61,
                    key_number, mKey);

        } else {
            Log.d(TAG, "LoadAuthenticationKeys: Unknown keyType");
            return false;
        }

        byte[] cb = apdu_command.getCommandBytes();
        return
                executeAPDU(card, cb);
    }

    /**
     * Authenticate the target block with pre-loaded key.
     * Assumption:  All blocks within the sector is is authenticated
     * @param card Target card.
     * @param targetSector Sector to authenticate.
     * @return True if the APDU was executed.
     */
    public static Boolean AuthenticateWithLoadedKey(Card card, int targetSector) {

        Log.d(TAG, "AuthenticateWithLoadedKey: Creating Authenticate With Loaded Key APDU");

        byte[] apdu_command= new byte[6];

        apdu_command[0] = (byte) 0xFF;
        apdu_command[1] = (byte) 0x88;

        if (mKeyType == 0) {
            //key type A
            apdu_command[2] = (byte) 0x60;
        } else if (mKeyType == 1) {
            //key type B
            apdu_command[2] = (byte) 0x61;
        } else {
            Log.d(TAG, "LoadAuthenticationKeys: Unknown keyType");
            return false;
        }

        // Uses the slot last given to LoadAuthenticationKeys, or slot 0 before any load.
        apdu_command[3]  = mKeyNumber;
        apdu_command[4]  = 0x01;
        apdu_command[5]  = (byte) targetSector;

        return
                executeAPDU(card, apdu_command);
    }

    /**
     * Authenticate a sector with a key supplied by the host.
     *
     * @param card Target card.
     * @param keyType 0 for key type A, 1 for key type B.
     * @param targetSector Sector to authenticate.
     * @param keyData Six byte key.
     * @return True if the APDU was executed.
     */
    public static Boolean AuthenticateWithHostKey(Card card, int keyType, int targetSector, byte[] keyData) {

        Log.d(TAG, "AuthenticateWithHostKey: Creating APDU to Authenticate With Host Key for sector:" + targetSector);

        byte[] apdu_command= new byte[11];

        apdu_command[0] = (byte) 0xFF;
        apdu_command[1] = (byte) 0x86;

        if (keyType == 0) {
            //key type A
            apdu_command[2] = (byte) 0x60;
        } else if (keyType == 1) {
            //key type B
            apdu_command[2] = (byte) 0x61;
        } else {
            Log.d(TAG, "LoadAuthenticationKeys: Unknown keyType");
            return false;
        }

        // Sectors below 32 are sent with the sector number itself in P2.
        if (targetSector < 32) {
            apdu_command[3]  = (byte) targetSector;
        } else {
            // From sector 32 on, P2 becomes a block number of the large sector: sector 32 gives
            // 129, sector 33 gives 145.
            apdu_command[3]  = (byte) (128 + ((targetSector-32) * 16) + 1);
        }


        apdu_command[4]  = 0x06;

        // keyData must hold at least six bytes, or arraycopy throws.
        System.arraycopy(keyData, 0, apdu_command, 5, 6);

        return
                executeAPDU(card, apdu_command);
    }


    /**
     * Write data to sector sequentially.
     *
     * @param card
     * @param startBlock Data blocks. Access blocks are automatically skipped.
     * @param data Data to write.
     *
     * @return Number of bytes written to card, or -1 if the write failed.
     */
    public static int writeSectorOnlyDataBlocks(Card card, int startBlock, byte[] data) {

        int numberOfTotalBlocks;
        int numberOfBlockToWrite;
        int lastWriteBlock;
        int firstWriteBlock;
        int writeDataCounter = 0;
        int blockDataLength;

        Log.d(TAG, "writeSector: Received " + data.length + "bytes to write starting at block:" + startBlock);

        // Block 0 is never written; the card keeps it reserved.
        if (startBlock == 0) {
            Log.d(TAG, "writeSector: Start Block is not valid for data storage in this sector");
            return -1;
        }

        int targetSector = findSector(startBlock);

        if (targetSector < 32) {
            numberOfTotalBlocks = 4;
            // Last data block is the one before the sector trailer, e.g. sector 2 covers blocks 8
            // to 11, so 10 is the last one written.
            lastWriteBlock = ((targetSector + 1) * numberOfTotalBlocks) - 2;
        }
        else {
            numberOfTotalBlocks = 16;
            // Large sectors start at block 128 with 16 blocks each, e.g. sector 33 ends writing at
            // block 158.
            lastWriteBlock = 128 + (((targetSector-32) + 1) * numberOfTotalBlocks) - 2;
        }

        firstWriteBlock = startBlock;

        //account for potential partial block
        numberOfBlockToWrite = (int) Math.ceil(((double) data.length) / MIFARE_BLOCK_SIZE_IN_BYTES);

        if(firstWriteBlock > lastWriteBlock) {

            Log.d(TAG, "writeSector: Start Block is not valid for data storage in this sector");
            return -1;
        }

        /**
         * If data being written is longer than available write capacity of block,
         * write up to maximum write block capacity and exit method.
         */
        if(numberOfBlockToWrite > (lastWriteBlock - firstWriteBlock + 1)) {

            // Only a warning: the loop below stops at lastWriteBlock and returns a count smaller
            // than data.length.
            Log.d(TAG, "writeSector: input data length is greater than target sector capacity. Only max sector capacity will be written");
        }

        for(int i = firstWriteBlock; i <= lastWriteBlock; i++) {

            // Only block 0 can be reached here as a control block, since lastWriteBlock already
            // stops before the trailer.
            if(isControlBlock(i)) {
                /**
                 * Control blocks are skipped over. (Also, these are write protected.)
                 */
                Log.e(TAG, "writeSector: Skip Writing to Block Number:" + i);
                continue;
            }

            /**
             * If next block we're writing to isn't full, only set write
             * block data length to the left over amount
             */
            blockDataLength = writeDataCounter + MIFARE_BLOCK_SIZE_IN_BYTES < data.length ?
                    MIFARE_BLOCK_SIZE_IN_BYTES : data.length - writeDataCounter;

            if(! writeBlock(card, i, Arrays.copyOfRange(data, writeDataCounter, writeDataCounter + blockDataLength))) {
                /**
                 * Write failed.
                 */
                return -1;
            }

            writeDataCounter += blockDataLength;

            // Returning here stops at the end of the data even when more room is left in the
            // sector.
            if(writeDataCounter >= data.length) {
                /**
                 * Data was written in full, return amount of data written.
                 */
                return writeDataCounter;
            }
        } //loop through blocks to write to in sector

        return writeDataCounter;
    }


    /**
     * Read a sector from the start block to its last block; the data is left in mData.
     *
     * @param card Target card.
     * @param targetSector Sector to read.
     * @param startBlock First block to read.
     * @return True if all blocks were read.
     */
    public static Boolean readSector(Card card, int targetSector, int startBlock) {

        int offsetBlockPosition;
        int maxBlockPosition;
        int readDataCounter  = 0;

        Boolean b = false;

        Log.d(TAG, "readSector: Creating readData APDU");

        // Both branches start at startBlock, so a startBlock outside targetSector is read from as
        // given.
        if (findSector(startBlock) == targetSector) {
            offsetBlockPosition = startBlock;
        } else {
            offsetBlockPosition = startBlock;
        }

        // Ends at the block before the next sector, so the sector trailer is read too.
        maxBlockPosition  = findStartingBlock(targetSector + 1) - 1;

        // Assumes each block reply holds 16 bytes; a longer reply would overflow this buffer in
        // arraycopy.
        byte[] responceData = new byte[((maxBlockPosition - offsetBlockPosition) + 1) * MIFARE_BLOCK_SIZE_IN_BYTES];

        for (int i = offsetBlockPosition; i <= maxBlockPosition ; i++ ) {

            Log.d(TAG, "readSector: Reading from Block Number:" + i);

            if (!readBlock(card, i)) {
                Log.d(TAG, "readSector: read block FAILED from Block Number:" + i);
                return false;
            }

            // Relies on readBlock leaving the block's data in mData.
            System.arraycopy(mData, 0, responceData, readDataCounter, mData.length);

            readDataCounter += mData.length;

            Log.d(TAG, "readSector: Read complete from Block Number:" + i + ". Sector Read Count=" + readDataCounter);
        }

        // Replaces the single-block data with the whole sector, which callers then read from
        // mData.
        mData = responceData;

        Log.d(TAG, "readSector: Completed reading:" + readDataCounter + " bytes");

        b = true;

        return b;
    }


    /**
     * Read a single block; the data is left in mData.
     *
     * @param card Target card.
     * @param targetBlock Block to read.
     * @return True if the APDU was executed.
     */
    public static Boolean readBlock(Card card, int targetBlock) {

        byte[] apduCommand = { (byte) 0xFF, (byte) 0xB0, (byte) 0x00,
                (byte) targetBlock,(byte) MIFARE_BLOCK_SIZE_IN_BYTES};

        return
                executeAPDU(card, apduCommand);
    }


    /**
     * Indicates if block is reserved by the card (block 0 or a sector trailer used
     * for security) and thus not allowed for data writing.
     *
     * @param targetBlock Block to check.
     * @return True if block is a control block.
     */
    private static Boolean isControlBlock(int targetBlock) {

        if (targetBlock < 128) {
            //Sectors 0-31 have 4 blocks each.

            //Block#0 of Sector#0
            if (targetBlock == 0) {
                return true;
            }

            //Last block in the sector
            if ( (targetBlock + 1) % 4 == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            //Defined for Miframe 4K  again we assume that we are only
            //called valid target blocks
            //first 32 sector has 4 blocks each where one is control block
            //and other 8 sectors has 16 blocks where one is a control block
            if ( (targetBlock+1) % 16 == 0) {
                return true;
            } else {
                return false;
            }
        }

    }


    /**
     * Write data to block if block is not reserved for access control.
     *
     * @param card Target card.
     * @param targetBlock Target block to write.
     * @param data Data to write to block.
     *
     * @return True if data was written to block. False if the block is an access block
     * or the write failed.
     */
    public static Boolean writeBlock(Card card, int targetBlock, byte[] data) {

        if(isControlBlock(targetBlock)) {

            return false;
        }

        // Five header bytes then the data; data.length becomes Lc, so it must fit in one byte.
        byte[] dataToPass = new byte[data.length + 5];

        dataToPass[0] = (byte) 0xFF;
        dataToPass[1] = (byte) 0xD6;
        dataToPass[2] = (byte) 0x00;
        dataToPass[3] = (byte) targetBlock;
        dataToPass[4] = (byte) data.length;

        System.arraycopy(data, 0, dataToPass, 5, data.length);

        return executeAPDU(card, dataToPass);
    }


    /**
     * Write the data of an APDU command across multiple sectors on the card.
     *
     * @param card Target card.
     * @param apdu_command APDU holding start block, length and data.
     * @return True if all sectors were written.
     */
    public static Boolean writeDataAcrossSectors(Card card, ApduCommand apdu_command) {

        Log.d(TAG, "writeDataAcrossSectors using APDU");

        int offset;
        byte[] writeData;
        int firstWriteBlock;
        int lastWriteBlock;
        int numberOfDataBlockToWrite;
        int numberOfBytes;
        int i;
        int dataWrittenCount  = 0;
        int firstSector;
        int lastSector;
        int writeCount;

        Boolean b = false;

        byte[] cb = apdu_command.getCommandBytes();

        // Bytes 0 to 6 are the header; everything after is data to write.
        writeData = new byte[cb.length - 7];

        offset = 0;
        // P1 holds the start block, limited to 0 to 255.
        offset = offset | (cb[3] & 0xFF);
        numberOfBytes = 0;
        // Bytes 5 and 6 form a 16-bit big-endian length; byte 5 is not masked, so a value of 0x80
        // or more makes it negative and fails the check below.
        numberOfBytes = numberOfBytes | (cb[5] << 8);
        numberOfBytes = numberOfBytes | (cb[6] & 0xFF);

        //check for invalid APDU length
        if (numberOfBytes != writeData.length) {
            Log.d(TAG, "writeDataAcrossSectors:Le and actual data length do not match up");
            mSW1 = (byte) 0x63;
            mSW2 = (byte) 0x00;
            mData = null;
            return b;
        }

        Log.d(TAG, "writeDataAcrossSectors:Le and actual data length is:" + numberOfBytes);

        if (offset == 0) {
            //we cannot write to operating sector
            Log.d(TAG, "writeDataAcrossSectors:Cannot write in Block#0");
            mSW1 = (byte) 0x63;
            mSW2 = (byte) 0x00;
            mData = null;
            return b;
        }

        //copy data to write
        System.arraycopy(cb, 7, writeData, 0, writeData.length);

        firstWriteBlock = offset;

        numberOfDataBlockToWrite  = (int) Math.ceil(((double) numberOfBytes) / MIFARE_BLOCK_SIZE_IN_BYTES);

        lastWriteBlock = findLastDataBlock(firstWriteBlock, numberOfDataBlockToWrite);

        firstSector = findSector(firstWriteBlock);

        lastSector = findSector(lastWriteBlock);

        for (i = firstSector; i <= lastSector; i++) {

            Log.d(TAG, "writeDataAcrossSectors:Currently Authenticating Sector:" + i);
            // Each sector is authenticated with the last loaded key type and key before its blocks
            // are written.
            if (AuthenticateWithHostKey(card, mKeyType, i, mKey)) {
                if (mSW1.equals((byte) 0x90) && mSW2.equals((byte) 0x00)) {
                    // Passes the data not yet written, so each sector continues where the previous
                    // one stopped.
                    writeCount = writeSectorOnlyDataBlocks(card, firstWriteBlock, Arrays.copyOfRange(writeData,
                            dataWrittenCount, writeData.length));

                    if (writeCount > 0 && mSW1 == (byte) 0x90 && mSW2 == (byte) 0x00) {
                        Log.d(TAG, "writeDataAcrossSectors: written complete :" + writeCount);
                        dataWrittenCount += writeCount;

                        // Later sectors are written from their first block, which skips block 0
                        // only in sector 0.
                        firstWriteBlock =  findStartingBlock(i + 1);

                        continue;
                    } else {
                        Log.d(TAG, "writeDataAcrossSectors: Write failed");
                        return b;
                    }
                } else {
                    Log.d(TAG, "writeDataAcrossSectors: authentication failed");
                    return b;
                }

            } else {
                Log.d(TAG, "writeDataAcrossSectors: authentication failed");
                return b;
            }
        }

        b = true;
        Log.d(TAG, "writeDataAcrossSectors:write complete:" + dataWrittenCount);

        return b;

    }



    /**
     * Read data across multiple sectors on the card.
     *
     * @param card Card to read data from
     * @param apdu_command APDU command to execute.
     *
     * @return True if the data was read. The data read is left in mData.
     */
    public static Boolean readDataAcrossSectors(Card card, ApduCommand apdu_command) {

        Log.d(TAG, "readDataAcrossSectors using APDU");

        int offset;
        int numberOfBytes;
        Boolean b = false;

        byte[] cb = apdu_command.getCommandBytes();

        // Anything shorter has no length field in bytes 5 and 6.
        if (cb.length <7) {
            //error -- must be at least 7 bytes long
            return b;
        }

        offset = 0;
        offset = offset | (cb[3] & 0xFF);
        numberOfBytes = 0;
        numberOfBytes = numberOfBytes | (cb[5] << 8);
        numberOfBytes = numberOfBytes | (cb[6] & 0xFF);

        b = readDataAcrossSectors(card, offset, numberOfBytes);

        return b;
    }


    /**
     * Read data across multiple sectors on the card.
     *
     * @param card Card to read data from
     * @param offset Starting block -- will automatically adjust within sector
     *               to use non-access control block
     * @param numberOfBytes Number of bytes to read
     *
     * @return True if the data was read. The data is left in mData.
     */
    public static Boolean readDataAcrossSectors(Card card, int offset, int numberOfBytes) {

        Boolean b = false;

        Log.d(TAG, "readDataAcrossSectors: Read:" + numberOfBytes + " bytes; starting from block:" + offset);

        int firstReadBlock;
        int lastReadBlock;
        int numberOfBlocks;
        int firstSector;
        int lastSector;

        int readCount = 0;


        firstReadBlock = offset;
        //we need to be accurate in terms of blocks to read: the data skips sector trailers as
        //writeDataAcrossSectors does, e.g. offset 6 with 32 bytes reads blocks 6 and 8.
        numberOfBlocks = (int) Math.ceil(((double) numberOfBytes) / MIFARE_BLOCK_SIZE_IN_BYTES);
        lastReadBlock = findLastDataBlock(firstReadBlock, numberOfBlocks);
        int totalBytesToRead = numberOfBlocks * MIFARE_BLOCK_SIZE_IN_BYTES;

        firstSector  = findSector(firstReadBlock);
        lastSector = findSector(lastReadBlock);

        //we only need to authenticate sectors in between here
        byte[] readBuffer = new byte[calculateNumberOfBytes(firstSector, lastSector)];


        for (int s = firstSector; s <= lastSector; s++) {

            Log.d(TAG, "readDataAcrossSectors: Authenticating Sector:" + s);
            if (AuthenticateWithHostKey(card, mKeyType, s, mKey)) {

                if (mSW1.equals((byte) 0x90) && mSW2.equals((byte) 0x00)) {
                    Log.d(TAG, "readDataAcrossSectors: Reading Sector:" + s);

                    // readSector ends with the sector trailer, which holds the keys and not
                    // data, so its bytes are left out of readBuffer.
                    if (readSector(card, s, firstReadBlock) && mSW1 == (byte) 0x90 && mSW2 == (byte) 0x00
                            && mData != null && mData.length > 0) {

                        System.arraycopy(mData, 0, readBuffer, readCount, mData.length - MIFARE_BLOCK_SIZE_IN_BYTES);
                        readCount += mData.length - MIFARE_BLOCK_SIZE_IN_BYTES;

                        // Sectors after the first are read from their first block.
                        firstReadBlock =  findStartingBlock(s + 1);

                    } else {
                        //error reading sector
                        Log.d(TAG, "readDataAcrossSectors: read failed");
                        return b;
                    }
                } else {
                    Log.d(TAG, "readDataAcrossSectors: authentication failed");
                    return b;
                }
            } else {
                Log.d(TAG, "readDataAcrossSectors: authentication failed");
                return b;
            }
        }

        Log.d(TAG, "Complete reading bytes:" + readCount);
        mData = new byte[numberOfBytes];
        // A short read leaves the rest of mData as zeros instead of failing.
        if (readCount < mData.length) {
            Log.d(TAG, "NOT enough data was read. Requested length = " + numberOfBytes +
                    "actual data length = " + readCount);
            System.arraycopy(readBuffer, 0, mData, 0, readCount);
        } else {
            Log.d(TAG, "Copying requested data Requested length = " + numberOfBytes +
                    "actual data length = " + readCount);
            System.arraycopy(readBuffer, 0, mData, 0, numberOfBytes);
        }

        b= true;

        return b;
    }


    /**
     * Find the first block of a sector.
     *
     * @param targetSector Sector number.
     * @return First block of the sector.
     */
    private static int findStartingBlock(int targetSector) {

        int firstBlock;

        if (targetSector < 32) {
            //Define for Miframe 1k card.
            int numberOfBlocks = 4;
            // Small sectors of 4 blocks, e.g. sector 5 starts at block 20.
            firstBlock = targetSector * numberOfBlocks;
        } else {
           //Defined for Miframe 4K  again we assume that we are only
            //called valid target blocks
            int numberOfBlocks = 16;
            // Large sectors of 16 blocks from block 128, e.g. sector 34 starts at block 160.
            firstBlock = 128 + ((targetSector-32) * numberOfBlocks);
        }

        return firstBlock;
    }



    /**
     * Find the block that holds the last of a run of data blocks, skipping the control blocks.
     *
     * @param firstBlock First block of the run.
     * @param numberOfBlocks Number of data blocks in the run.
     * @return Last block of the run.
     */
    private static int findLastDataBlock(int firstBlock, int numberOfBlocks) {

        int lastBlock = firstBlock;

        for (int i = 1; i < numberOfBlocks; i++) {
            do {
                lastBlock++;
            } while (isControlBlock(lastBlock));
        }

        return lastBlock;
    }


    /**
     * Find the sector a block belongs to.
     *
     * @param blockNumber Block number.
     * @return Sector number.
     */
    private static int findSector(int blockNumber){

        int sectorNumber;

        //find out sector number from block number
        if (blockNumber < 128) {
            //sector between 0 and 31 (32 sectors)
            ///4 blocks in each sector
            sectorNumber = (int) Math.floor((double) blockNumber /4);
        } else
        {
            //sector between 32 and 39
            //16 blocks in each sector
            sectorNumber = 32 + (int) Math.floor((double) (blockNumber - 128)/16);
        }

        return sectorNumber;
    }


    /**
     * Calculate the total size in bytes of a range of sectors.
     *
     * @param firstSector First sector.
     * @param lastSector Last sector.
     * @return Number of bytes, 0 if the range is empty.
     */
    private static int calculateNumberOfBytes(int firstSector, int lastSector) {

        int numberOfBytes = 0;

        if (lastSector < firstSector) {
            //error
            return numberOfBytes = 0;
        }

        if (firstSector > 31) {
            // All sectors large, at 16 blocks of 16 bytes each.
            numberOfBytes = ((lastSector - firstSector) + 1) * 16 * MIFARE_BLOCK_SIZE_IN_BYTES;
        }
        else if (lastSector > 31) {
            // A range crossing sector 31: large sectors above 31 at 256 bytes, plus small sectors
            // from firstSector to 31 at 64 bytes each.
            numberOfBytes = (lastSector - 31) * 16 * MIFARE_BLOCK_SIZE_IN_BYTES;
            numberOfBytes = numberOfBytes + (32 - firstSector) * 4 * MIFARE_BLOCK_SIZE_IN_BYTES;
        } else {
            numberOfBytes = (lastSector - firstSector + 1) * 4 * MIFARE_BLOCK_SIZE_IN_BYTES;
        }

        return numberOfBytes;
    }

    /**
     * Calculate how many data bytes a sector can hold.
     *
     * @param targetSector Sector number.
     * @return Writable bytes in the sector.
     */
    private static int calculateSectorWriteCapacity(int targetSector) {

        int numberOfWrittableBlocks;

        if (targetSector < 32) {
            //Define for Miframe 1k card.

            //Block#0 of Sector#0
            if (targetSector == 0) {
                // Sector 0 loses block 0 and its trailer, leaving two blocks.
                numberOfWrittableBlocks = 2;
            } else {
                numberOfWrittableBlocks = 3;
            }

        }
        else {

            numberOfWrittableBlocks = 15;
        }

        return numberOfWrittableBlocks * MIFARE_BLOCK_SIZE_IN_BYTES;
    }


    /**
     * Execute APDU command
     * @param card Target card.
     * @param apdu Command bytes.
     * @return True if the command was transmitted; response data and status words are stored in mData, mSW1 and mSW2.
     */
    private static Boolean executeAPDU(Card card, byte[] apdu) {

        // A null card stops before any state changes, so mData and the status words keep their
        // previous values.
        if (card == null) {
            Log.d(TAG, "executeAPDU: card is null");
            return false;
        }

        int length =  apdu.length;
        Boolean b = false;

        try {
            CardChannel channel = card.getBasicChannel();

            Log.d(TAG, "executeAPDU: card.getBasicChannel() OK");

            CommandAPDU cmdAPDU = new CommandAPDU(apdu);

            Log.d(TAG, "executeAPDU: new CommandAPDU(cb) OK");

            ResponseAPDU r = channel.transmit(cmdAPDU);

            Log.d(TAG, "executeAPDU: apdu_command.getCommandBytes() OK");

            // Every executed command overwrites mData, mSW1 and mSW2, which callers read right
            // after.
            mData = r.getData();
            mSW1 = (byte)r.getSW1();
            mSW2 = (byte)r.getSW2();

            // True only means the exchange finished; callers must check mSW1 and mSW2 for 90 00
            // themselves.
            b = true;
        }
        catch(Exception ex) {
            Log.d(TAG, "executeAPDU: Exception - " + ex);
        }

        return b;
    }



}
