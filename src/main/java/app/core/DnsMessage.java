package app.core;

public final class DnsMessage {
  private static boolean verbose = false;
  // DNS query header: id, recursion desired, one question
  private static byte[] headerTemplate = new byte[] { 0, -96, 1, 0, 0,
                                                      1, 0,  0, 0, 0,
                                                      0,  0 };
  public static byte[] encodeName(final String s) {
		final byte[] byteresult;
		if(s == null)
			return new byte[0];
		final String name = s.trim();
		final int l=name.length();
		if(l == 0)
			return new byte[0];
		// Room for the 12-byte header, the name bytes, one leading length byte, the zero
		// terminator and 4 bytes of type and class; for "a.bc" that is 4+13+5 = 22 bytes.
		byteresult = new byte[l+13+5];
		System.arraycopy(DnsMessage.headerTemplate, 0, byteresult, 0, 12);
		// terminating zero label, then query type A and class IN
		byteresult[byteresult.length-1] = (byte)1;
		byteresult[byteresult.length-2] = (byte)0;
		byteresult[byteresult.length-3] = (byte)1;
		byteresult[byteresult.length-4] = (byte)0;
		byteresult[byteresult.length-5] = (byte)0;
		int chunk = 0;
		// Start on the byte just before the terminating zero and move toward the header, so a
		// label's length is known when its leading dot is reached.
		int offset = byteresult.length-1-5;
		char c = 0;
		int i = name.length();
		// write the name backwards, replacing each dot by the length of the label after it
		while(i>0) {
			c = name.charAt(i-1);
			if(c != '.') {
				byteresult[offset] = (byte)c;
				chunk++;
			} else {
				byteresult[offset] = (byte)chunk;
				chunk = 0;
			}
			i--;
			offset--;
		}
		// The first label has no dot before it, so its length goes into the byte right after the
		// header.
		byteresult[offset] = (byte)chunk;
		return byteresult;
	}
  public static byte[][] parseAnswers(final byte[] msg) {
		if(DnsMessage.verbose) {
			System.out.println(new String(msg));
			for(int i=0;i<msg.length;i++)
				System.out.print((msg[i] & 0x00FF)+StringUtil.lookup(StringTable.SEPARATOR));
			System.out.println();
		}

		if(msg.length < 12) {
			//bad msg
			return new byte[0][];
		}

		// check flags byte (byte 3): high bit (response) must be set
		final int responseFlag = (0x00FF & msg[2]) & 0x0080;
		if(responseFlag != 128) {
			//bad msg
			return new byte[0][];
		}

		// check return code (byte 4): get last 4 bits
		final int returnCode = (0x00F & (msg[3] & 0x00FF)); //get last 4 bits!
		if(returnCode != 0) {
			//error code returned
			return new byte[0][];
		}

		// get num of answers (low byte of the answer count)
		final int answerNum = (0x00FF & msg[7]);

		// begin question scan on byte 12, skipping each label
		// by length of segment + 1 (for label length byte itself),
		//  until it hits a 0 length label-piece
		int offset = 12;
		// The question name is a run of length-prefixed labels; each step jumps over one length
		// byte plus that many bytes.
		while(offset < msg.length && (0x00FF & msg[offset])>0)
			offset+=(msg[offset]&0x000000FF)+1;
		if(offset >= msg.length) {
			//bad msg
			return new byte[0][];
		}
		offset++; // must skip offset past last nullbyte of labelpiece

		if(DnsMessage.verbose)
			System.out.println(StringUtil.lookup(StringTable.OFFSET_LABEL)+offset);

		offset+=4; //skip question type/class
		final byte[][] results = new byte[answerNum][];
		int actual=0;
		for(int i=0;i<answerNum;i++) {
			if(offset >= msg.length) {
				//bad msg
				return new byte[0][];
			}
			// A first byte of 192 or more has both top bits set, so the name is a 2-byte pointer
			// with no labels to skip.
			if((0x00FF & msg[offset])>=192)//NAME field is a compression pointer
				offset+=2;
			else {
				while(offset < msg.length && (0x00FF & msg[offset])>0)
					offset+=(msg[offset]&0x000000FF)+1;

				offset++;
			}
			// Needs type, class, TTL and the low byte of the data length all inside the message
			// before they are read.
			if(offset + 9 >= msg.length) {
				//bad msg
				return new byte[0][];
			}

			if(DnsMessage.verbose)
				System.out.println(StringUtil.lookup(StringTable.RECORD_LABEL)+offset);
			final int type = (0x00FF & msg[offset+1]);
			final int _class = (0x00FF & msg[offset+3]);
			// Skips type (2), class (2) and TTL (4), leaving offset on the high byte of the data
			// length.
			offset+=8;

			offset++;
			if(type==1 && _class==1) {
				final int datalength = (0x00FF & msg[offset]);
				// Only the low byte of the length is checked; a record of any other length is skipped
				// and takes no slot.
				if(datalength == 4){
					offset++;
					if(offset + 4 > msg.length) {
						//bad msg
						return new byte[0][];
					}
					results[actual] = new byte[4];
					System.arraycopy(msg, offset, results[actual], 0, 4);
					offset+=4;
					actual++;
				} else
					offset+=(((0x00FF & msg[offset-1])<<8) | datalength)+1;
			} else
			if(type==5 && _class==1) {
				// A CNAME takes a null slot, so callers must skip nulls; slots after the last
				// stored record stay null too.
				offset+=(0x00FF & msg[offset]);
				offset++;
				results[actual] = null;
				if(DnsMessage.verbose)
					System.out.println(results[actual]);
				actual++;
			} else
				// Any other record takes no slot; its data, of the 2-byte length, is skipped.
				offset+=(((0x00FF & msg[offset-1])<<8) | (0x00FF & msg[offset]))+1;
		}
		return results;
	}
}
