package com.vk.quiz.exoplayer2.video;

import com.vk.quiz.exoplayer2.ParserException;
import com.vk.quiz.exoplayer2.util.NalUnitUtil;
import com.vk.quiz.exoplayer2.util.ParsableByteArray;

import java.util.Collections;
import java.util.List;

/** Provides access to fields of an HEVC decoder configuration. */
public final class HevcConfig {

  /**
   * Parses HEVC configuration data.
   *
   * @param data A {@link ParsableByteArray}, whose position is set to the start of the HEVC
   *     configuration data to parse.
   * @return A parsed representation of the HEVC configuration data.
   * @throws ParserException If an error occurs parsing the data.
   */
  public static HevcConfig parse(ParsableByteArray data) throws ParserException {
    try {
      // Skip to the NAL unit length size field.
      data.skipBytes(21);
      // The byte before this holds the NAL unit length size minus one in its low two bits, so the
      // field length can only be 1 to 4 bytes. For example, 0xFF gives 3, which means 4 bytes.
      int lengthSizeMinusOne = data.readUnsignedByte() & 0x03;

      // Calculate the combined size of all VPS/SPS/PPS bitstreams.
      int numberOfArrays = data.readUnsignedByte();
      // Saved so the copy pass below re-reads the same arrays from the same start.
      int csdStartPosition = data.getPosition();
      int csdLength = 0;
      // The first pass only sums sizes, so the output buffer is allocated once at its exact
      // length.
      for (int i = 0; i < numberOfArrays; i++) {
        data.skipBytes(1); // completeness (1), nalUnitType (7)
        int numberOfNalUnits = data.readUnsignedShort();
        for (int j = 0; j < numberOfNalUnits; j++) {
          int nalUnitLength = data.readUnsignedShort();
          // Two NAL units of 24 and 8 bytes give 4+24 + 4+8 = 40. This 4 must equal
          // NAL_START_CODE.length as used in the copy pass, or the buffer size and the bytes
          // written disagree.
          csdLength += 4 + nalUnitLength; // 4 byte start code + NALU
          data.skipBytes(nalUnitLength);
        }
      }

      // Concatenate the codec-specific data into a single buffer.
      data.setPosition(csdStartPosition);
      byte[] buffer = new byte[csdLength];
      int bufferPosition = 0;
      for (int i = 0; i < numberOfArrays; i++) {
        data.skipBytes(1); // completeness (1), nalUnitType (7)
        int numberOfNalUnits = data.readUnsignedShort();
        for (int j = 0; j < numberOfNalUnits; j++) {
          int nalUnitLength = data.readUnsignedShort();
          System.arraycopy(
              NalUnitUtil.NAL_START_CODE,
              0,
              buffer,
              bufferPosition,
              NalUnitUtil.NAL_START_CODE.length);
          bufferPosition += NalUnitUtil.NAL_START_CODE.length;
          // Copies straight from the backing array at the current position, and skipBytes then
          // moves past the unit. Any ArrayIndexOutOfBoundsException from truncated data becomes
          // the ParserException below.
          System.arraycopy(data.data, data.getPosition(), buffer, bufferPosition, nalUnitLength);
          bufferPosition += nalUnitLength;
          data.skipBytes(nalUnitLength);
        }
      }

      // With no arrays or no NAL units the result is null, not an empty list.
      List<byte[]> initializationData = csdLength == 0 ? null : Collections.singletonList(buffer);
      // Stored as a byte count, not as the raw minus-one value.
      return new HevcConfig(initializationData, lengthSizeMinusOne + 1);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new ParserException("Error parsing HEVC config", e);
    }
  }

  /**
   * Initialization data for HEVC output formats.
   */
  public final List<byte[]> initializationData;
  /**
   * The length of the NAL unit length field in the bitstream's container, in bytes.
   */
  public final int nalUnitLengthFieldLength;

  private HevcConfig(List<byte[]> initializationData, int nalUnitLengthFieldLength) {
    this.initializationData = initializationData;
    this.nalUnitLengthFieldLength = nalUnitLengthFieldLength;
  }

}
