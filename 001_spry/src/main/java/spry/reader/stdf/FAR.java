/*
 * Reads and writes two unsigned bytes, CPU_TYPE then STDF_VER, in that fixed order in both
 * directions.
 */
package spry.reader.stdf;

import java.nio.ByteBuffer;

/** File Attributes Record (0,10). CPU_TYPE 1 is big endian (Sun), 2 little endian (PC). */
public class FAR extends StdfRecord {
	/**
	 * The defaults 2 and 4 stay until readRecord or a setter replaces them; a short holds them
	 * because an unsigned byte reaches 255.
	 */
	private short cpu_type = 2;
	private short stdf_ver = 4;

	public FAR() {
		super(0, 10);
	}

	@Override
	public void readRecord(ByteBuffer b) {
		cpu_type = u1(b);
		stdf_ver = u1(b);
	}

	@Override
	public void writeRecord(ByteBuffer b) {
		wU1(b, cpu_type);
		wU1(b, stdf_ver);
	}

	public short getCpu_type() { return cpu_type; }
	public void setCpu_type(short v) { cpu_type = v; }
	public short getStdf_ver() { return stdf_ver; }
	public void setStdf_ver(short v) { stdf_ver = v; }
}
