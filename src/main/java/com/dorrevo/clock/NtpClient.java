/*
 * Queries a time server over UDP with a single 48-byte exchange and keeps the server-corrected
 * time together with the monotonic elapsed-realtime reading taken when the reply arrived.
 * requestTime fills the fields, and the getters are only meaningful after it has returned true. A
 * caller adds the elapsed time since getResponseElapsed to getNtpTime to get the current time. The
 * private helpers convert between millisecond timestamps and the packet's big-endian 32-bit
 * seconds and fraction fields.
 */
package com.dorrevo.clock;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

class NtpClient {
    
    private long                roundTripDelay;     // round trip delay (milli-seconds)
    private long                ntpTime;            // NTP time as returned by NTP host
    private long                responseElapsed;    // value of SystemClock.elapsedRealtime when response was received
    
    // Public
    
    // request time from a network time server
    
    public boolean requestTime(String host, int timeout) {
        DatagramSocket sock = null;
        try {
            
            InetAddress addr;
            
            sock = new DatagramSocket();
            // The timeout in milliseconds bounds the receive, so an unanswered request ends in the
            // catch and returns false.
            sock.setSoTimeout(timeout);
            addr = InetAddress.getByName(host);
            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, addr, 123);
            
            buffer[0] = 0x1b;
            
            // build the request
            long requestTicks = System.currentTimeMillis();
            long requestTime  = SystemClock.elapsedRealtime();
            // The local send time goes in the transmit field at offset 40, and the server echoes
            // it back as the originate timestamp read from offset 24.
            writeTimestamp(buffer, 40, requestTicks);
            
            sock.send(request);
            
            // The reply is read into the same buffer and overwrites the request.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            sock.receive(response);
            long responseTime = SystemClock.elapsedRealtime();
            // Arrival wall time is derived from the monotonic elapsed clock rather than read
            // again, so a wall-clock change during the exchange does not skew it.
            long responseTicks = requestTicks + (responseTime - requestTime);
            responseElapsed = responseTime;
            sock.close();
            
            long originateTime = readTimestamp(buffer, 24);             // T0
            long receiveTime   = readTimestamp(buffer, 32);             // T1
            long transmitTime  = readTimestamp(buffer, 40);             // T2
            
            // Subtracts the server's processing time from the locally measured elapsed time.
            roundTripDelay = responseTime - requestTime - (transmitTime - receiveTime);
            // Example: a send at 1000 and an arrival at 1100, with the server receiving at 1550
            // and transmitting at 1560, give (550 + 460) / 2 = 505, so ntpTime is 1605 and the
            // round trip is 100 - 10 = 90.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTicks))/2;
            ntpTime = responseTicks + clockOffset;
        }
        catch (Exception e) {
            Log.d("NtpClient", "request time failed: " + e);
            // Any failure, including a timeout or an unknown host, is logged and reported as
            // false.
            return false;
        }
        finally {
            // Closing here covers the failure paths; the success path has already closed the
            // socket.
            if (sock != null) {
                sock.close();
            }
        }
        
        return true;
    }
    
    // NTP time as returned by NTP host
    
    public long getNtpTime() {
        return ntpTime;
    }
    
    public long getResponseElapsed() {
        return responseElapsed;
    }
    
    private long readUint32(byte[] array, int index) {
        int b0 = array[index + 0];
        int b1 = array[index + 1];
        int b2 = array[index + 2];
        int b3 = array[index + 3];
        // Widens each signed byte to 0..255, so -1 (0xFF) becomes 128 + 127 = 255.
        b0 = ((b0&0x80)==0x80 ? 128+(b0&0x7F) : b0);
        b1 = ((b1&0x80)==0x80 ? 128+(b1&0x7F) : b1);
        b2 = ((b2&0x80)==0x80 ? 128+(b2&0x7F) : b2);
        b3 = ((b3&0x80)==0x80 ? 128+(b3&0x7F) : b3);
        return ((long)b0 << 24) + ((long)b1 << 16) + ((long)b2 << 8) + b3;
    }
    
    private long readTimestamp(byte[] array, int offset) {
        // NTP seconds count from 1900, so subtracting 2208988800 moves them to the Unix epoch, and
        // the fraction is in units of 2^-32 seconds.
        long seconds  = readUint32(array, offset+0);
        long fraction = readUint32(array, offset+4);
        // 32-bit ntp seconds and 32-bit ntp fraction, converted to milliseconds
        return (seconds-2208988800L)*1000L + (fraction*1000L)/0x100000000L;
    }
    
    private void writeTimestamp(byte[] array, int offset, long ticks) {
        long seconds  = ticks / 1000L;
        // Only whole milliseconds are kept, so the fraction is 0..999 before scaling.
        long fraction = ticks % 1000L;
        
        // 32-bit ntp seconds
        seconds += 2208988800L;
        
        array[offset++] = (byte)((seconds >> 24) & 0xFF);
        array[offset++] = (byte)((seconds >> 16) & 0xFF);
        array[offset++] = (byte)((seconds >> 8) & 0xFF);
        array[offset++] = (byte)((seconds >> 0) & 0xFF);
        
        // 32-bit ntp fraction
        fraction = (fraction * 0x100000000L) / 1000L;
        
        // The milliseconds are scaled to 2^-32 second units, so 500 ms becomes 0x80000000, and
        // only the top three bytes are written from it.
        array[offset++] = (byte)((fraction >> 24) & 0xFF);
        array[offset++] = (byte)((fraction >> 16) & 0xFF);
        array[offset++] = (byte)((fraction >> 8) & 0xFF);
        // The lowest fraction byte takes a random value from 0 to 254 instead of the computed one.
        array[offset++] = (byte)(int)(Math.random() * 255.0);
    }
}
