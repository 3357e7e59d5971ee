/*
 * Plain holder for one receiver connection entry: host and ports, transcoder and streaming
 * options, credentials, picon path and Wi-Fi SSID. Database copies these fields to and from one
 * row of its address table.
 */
package com.obrovio.e2player.library.database;

public class Address
{
	/**
	 * Row id in the address table; updateAddress and deleteAddress match on it, while addAddress
	 * leaves it out and the database assigns one.
	 */
	private int mId;
	private String mDescription;
	private String mHost;
	private String mDynDNS;
	private String mProtocol;
	private int mHttpPort;
	private int mStreamingPort;
	/**
	 * Database stores the boolean fields as integers and reads them back as true only for the
	 * value 1.
	 */
	private boolean mTranscoderEnabled;
	private boolean mZapBeforeStream;
	private int mTranscoderPort;
	/**
	 * Kept at 1 or 2 by setTranscoderType.
	 */
	private int mTranscoderType;
    /**
     * Only a flag; the username and password are stored whatever its value.
     */
    private boolean mAuthenticationEnabled;
    private String mUsername;
    private String mPassword;
    private String mPiconPath;
    private String mWifiSSID;

	public int getId() {
		return mId;
	}
	
	public void setId(int Id) {
		this.mId = Id;
	}

	public String getDescription() {
		return mDescription;
	}
	
	public void setDescription(String description) {
		this.mDescription = description;
	}
	
	public String getHost() {
		return mHost;
	}
	
	public void setHost(String host) {
		this.mHost = host;
	}
	
	public String getDynDNS() {
		return mDynDNS;
	}
	
	public void setDynDNS(String dynDNS) {
		this.mDynDNS = dynDNS;
	}

	public String getProtocol() {
		return mProtocol;
	}

	public void setProtocol(String Protocol) {
		this.mProtocol = Protocol;
	}
	
	public int getHttpPort() {
		return mHttpPort;
	}
	
	public void setHttpPort(int httpPort) {
		this.mHttpPort = httpPort;
	}
	
	public int getStreamingPort() {
		return mStreamingPort;
	}
	
	public void setStreamingPort(int streamingPort) {
		this.mStreamingPort = streamingPort;
	}
	
	public boolean getTranscoderEnabled() {
		return mTranscoderEnabled;
	}

	public void setTranscoderEnabled(boolean transcoderEnabled) {
		this.mTranscoderEnabled = transcoderEnabled;
	}

	public int getTranscoderPort() {
		return mTranscoderPort;
	}
	
	public void setTranscoderPort(int transcoderPort) {
		this.mTranscoderPort = transcoderPort;
	}
	
	public int getTranscoderType() {
		return mTranscoderType;
	}
	
	public void setTranscoderType(int transcoderType) {
		// Any value other than 1 or 2 becomes 1, e.g. 0 or 3 is stored as 1; getAddress passes the
		// raw column value through here, so rows read back are clamped the same way.
		this.mTranscoderType = (transcoderType == 1 || transcoderType == 2 ? transcoderType : 1);
	}
	
	public boolean getZapBeforeStream() {
		return mZapBeforeStream;
	}
	
	public void setZapBeforeStream(boolean zapBeforeStream) {
		this.mZapBeforeStream = zapBeforeStream;
	}


    public boolean getAuthenticationEnabled() {
        return mAuthenticationEnabled;
    }

    public void setAuthenticationEnabled(boolean authenticationEnabled) {
        this.mAuthenticationEnabled = authenticationEnabled;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getPiconPath() {
        return mPiconPath;
    }

    public void setPiconPath(String piconPath) {
        this.mPiconPath = piconPath;
    }

    public String getWifiSSID() {
        return mWifiSSID;
    }

    public void setWifiSSID(String SSID) {
        this.mWifiSSID = SSID;
    }
}
