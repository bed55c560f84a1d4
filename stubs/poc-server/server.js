// Stand-in for the PTT server that the radios talk to (REST, socket.io, audio WebSocket), for local runs and tests.
'use strict';

const http = require('http');
const fs = require('fs');
const crypto = require('crypto');
const { URL } = require('url');
const { Server } = require('socket.io');
const { WebSocketServer } = require('ws');

const port = Number(process.argv[2] || 0);
const seedPath = process.argv[3];
const seed = seedPath ? JSON.parse(fs.readFileSync(seedPath, 'utf8')) : {};

// ---------- state ----------
const state = {
  pttTimeoutMs: seed.pttTimeoutMs || 60000,
  groups: (seed.groups || []).map((g) => ({ id: String(g.id), name: String(g.name) })),
  devices: new Map(), // imei -> device
  tokens: new Map(), // token -> imei
  floors: new Map(), // groupId -> {imei, socketId, timer}
  events: [],
  heartbeats: {}, // imei -> {data, at}
  locations: [],
  emergencies: [],
  audioBytes: {}, // "imei:groupId" -> bytes received
  ota: { versionCode: 0, apk: null },
};

function putDevice(d) {
  const imei = String(d.imei);
  const old = state.devices.get(imei) || {
    imei, name: 'POC-' + imei.slice(-6), displayName: '', status: 'pending',
    homeGroup: null, monitorGroups: [], token: null,
  };
  for (const k of ['name', 'displayName', 'status', 'homeGroup']) if (d[k] !== undefined) old[k] = d[k];
  if (Array.isArray(d.monitorGroups)) old.monitorGroups = d.monitorGroups.map(String);
  state.devices.set(imei, old);
  return old;
}
(seed.devices || []).forEach(putDevice);

const groupById = (id) => state.groups.find((g) => g.id === id);
const groupRef = (id) => { const g = groupById(id); return g ? { id: g.id, name: g.name } : null; };
function configOf(dev) {
  return {
    homeGroup: dev.homeGroup ? groupRef(dev.homeGroup) : null,
    monitorGroups: dev.monitorGroups.map(groupRef).filter(Boolean),
  };
}
function logEvent(imei, via, name, data) {
  state.events.push({ imei: imei || null, via, name, data: data === undefined ? null : data, at: Date.now() });
}

// Promote groupId to home; the old home takes its slot among the monitors (or is appended).
function makeHome(dev, groupId) {
  const old = dev.homeGroup;
  if (old === groupId) return;
  const i = dev.monitorGroups.indexOf(groupId);
  if (i >= 0) {
    if (old) dev.monitorGroups[i] = old; else dev.monitorGroups.splice(i, 1);
  } else if (old) {
    dev.monitorGroups.push(old);
  }
  dev.homeGroup = groupId;
}
function makeMonitor(dev, groupId) {
  if (dev.homeGroup === groupId) {
    dev.homeGroup = null;
    dev.monitorGroups.unshift(groupId);
  } else if (!dev.monitorGroups.includes(groupId)) {
    dev.monitorGroups.push(groupId);
  }
}

// ---------- HTTP ----------
function send(res, code, obj) {
  const body = Buffer.from(JSON.stringify(obj));
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': body.length });
  res.end(body);
}
function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8').trim();
      if (!text) return resolve({});
      try { resolve(JSON.parse(text)); } catch (e) { reject(e); }
    });
    req.on('error', reject);
  });
}
function tokenImei(req) {
  const m = /^Bearer\s+(.+)$/i.exec(req.headers.authorization || '');
  const imei = m && state.tokens.get(m[1].trim());
  return imei && state.devices.has(imei) ? imei : null;
}

async function handleApi(req, res, path, body) {
  const authImei = tokenImei(req);
  logEvent(authImei || body.imei, 'rest', path, req.method === 'GET' ? null : body);
  const needAuth = () => { if (!authImei) send(res, 401, { error: 'unauthorized' }); return authImei ? state.devices.get(authImei) : null; };
  const P = req.method === 'POST';

  if (P && path === '/api/poc/auth') {
    const dev = state.devices.get(String(body.imei));
    if (!dev) return send(res, 404, { error: 'not found' });
    if (dev.status !== 'approved') return send(res, 403, { error: dev.status });
    const token = crypto.randomBytes(16).toString('hex');
    dev.token = token;
    state.tokens.set(token, dev.imei);
    return send(res, 200, { data: {
      token, device: { name: dev.name }, user: { displayName: dev.displayName }, config: configOf(dev),
    } });
  }
  if (P && path === '/api/poc/register') {
    if (body.imei === undefined || body.imei === null || body.imei === '') return send(res, 400, { error: 'imei required' });
    const known = state.devices.get(String(body.imei));
    if (known) return send(res, 200, { status: known.status });
    putDevice({ imei: body.imei });
    return send(res, 201, { status: 'pending' });
  }
  if (P && (path === '/api/poc/home-group' || path === '/api/poc/group-role')) {
    const dev = needAuth(); if (!dev) return;
    const gid = String(body.groupId);
    if (!groupById(gid)) return send(res, 404, { error: 'group not found' });
    let event = 'poc:home_group_changed';
    if (path === '/api/poc/group-role') {
      event = 'poc:monitor_groups_changed';
      if (body.role === 'home') makeHome(dev, gid);
      else if (body.role === 'monitor') makeMonitor(dev, gid);
      else return send(res, 400, { error: 'bad role' });
    } else {
      makeHome(dev, gid);
    }
    const cfg = configOf(dev);
    io.to('dev:' + dev.imei).emit(event, cfg);
    return send(res, 200, cfg);
  }
  if (P && path === '/api/poc/location') {
    const dev = needAuth(); if (!dev) return;
    state.locations.push({ imei: dev.imei, via: 'rest', data: body, at: Date.now() });
    return send(res, 200, { ok: true });
  }
  if (P && path === '/api/poc/emergency') {
    const dev = needAuth(); if (!dev) return;
    state.emergencies.push({ imei: dev.imei, via: 'rest', data: body, at: Date.now() });
    return send(res, 200, { ok: true });
  }
  if (req.method === 'GET' && path === '/api/poc/ota/latest') {
    return send(res, 200, { versionCode: state.ota.versionCode, url: '/ota/app.apk' });
  }
  return send(res, 404, { error: 'not found' });
}

function stateJson() {
  const floors = {};
  for (const [gid, f] of state.floors) floors[gid] = f.imei;
  return {
    groups: state.groups,
    devices: [...state.devices.values()],
    floors,
    events: state.events,
    heartbeats: state.heartbeats,
    locations: state.locations,
    emergencies: state.emergencies,
    audioBytes: state.audioBytes,
    ota: { versionCode: state.ota.versionCode, size: state.ota.apk ? state.ota.apk.length : 0 },
    pttTimeoutMs: state.pttTimeoutMs,
  };
}

async function handleAdmin(req, res, path, body) {
  const P = req.method === 'POST';
  if (req.method === 'GET' && path === '/admin/state') return send(res, 200, stateJson());
  if (P && path === '/admin/devices') {
    if (body.imei === undefined || body.imei === null || body.imei === '') return send(res, 400, { error: 'imei required' });
    return send(res, 200, { device: putDevice(body) });
  }
  if (P && path === '/admin/emit') {
    if (!body.event) return send(res, 400, { error: 'event required' });
    const target = body.imei !== undefined ? io.to('dev:' + body.imei) : body.groupId !== undefined ? io.to(String(body.groupId)) : null;
    if (!target) return send(res, 400, { error: 'imei or groupId required' });
    if ('data' in body) target.emit(body.event, body.data); else target.emit(body.event);
    return send(res, 200, { ok: true });
  }
  if (P && path === '/admin/disconnect') {
    // Drops the device's socket.io and audio connections, as a server restart or network loss would.
    if (body.only !== 'audio') io.in('dev:' + body.imei).disconnectSockets(true);
    if (body.only === 'socket') return send(res, 200, { ok: true });
    for (const set of audioConns.values()) for (const c of set) if (c.imei === String(body.imei)) c.ws.terminate();
    return send(res, 200, { ok: true });
  }
  if (P && path === '/admin/ota') {
    state.ota = { versionCode: Number(body.versionCode) || 0, apk: body.apk ? Buffer.from(body.apk, 'base64') : null };
    return send(res, 200, { ok: true, versionCode: state.ota.versionCode });
  }
  if (P && path === '/admin/config') {
    if (body.pttTimeoutMs !== undefined) state.pttTimeoutMs = Number(body.pttTimeoutMs);
    return send(res, 200, { pttTimeoutMs: state.pttTimeoutMs });
  }
  return send(res, 404, { error: 'not found' });
}

const server = http.createServer(async (req, res) => {
  try {
    const path = new URL(req.url, 'http://x').pathname;
    if (req.method === 'GET' && path === '/ota/app.apk') {
      if (!state.ota.apk) return send(res, 404, { error: 'not found' });
      res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': state.ota.apk.length });
      return res.end(state.ota.apk);
    }
    let body;
    try { body = await readBody(req); } catch (e) { return send(res, 400, { error: 'bad json' }); }
    if (body === null || typeof body !== 'object') body = {};
    if (path.startsWith('/api/')) return await handleApi(req, res, path, body);
    if (path.startsWith('/admin/')) return await handleAdmin(req, res, path, body);
    return send(res, 404, { error: 'not found' });
  } catch (e) {
    console.error(e);
    if (!res.headersSent) send(res, 500, { error: String(e.message || e) });
  }
});

// ---------- socket.io ----------
const io = new Server(server, { destroyUpgrade: false });

io.use((socket, next) => {
  const imei = state.tokens.get(String(socket.handshake.query.token || ''));
  if (!imei || !state.devices.has(imei)) return next(new Error('unauthorized'));
  socket.data.imei = imei;
  socket.data.group = null;
  next();
});

function onlineUsers(groupId) {
  const users = new Map();
  for (const id of io.sockets.adapter.rooms.get(groupId) || []) {
    const s = io.sockets.sockets.get(id);
    if (s && !users.has(s.data.imei)) users.set(s.data.imei, { imei: s.data.imei, name: state.devices.get(s.data.imei).name });
  }
  io.to(groupId).emit('voice:online_users', { groupId, users: [...users.values()] });
}
// Free the floor of groupId if imei holds it; tells the room the floor is free.
function releaseFloor(groupId, imei) {
  const f = state.floors.get(groupId);
  if (!f || f.imei !== imei) return false;
  clearTimeout(f.timer);
  state.floors.delete(groupId);
  io.to(groupId).emit('ptt:floor_state');
  return true;
}
function leaveVoice(socket, groupId) {
  releaseFloor(groupId, socket.data.imei);
  socket.leave(groupId);
  if (socket.data.group === groupId) socket.data.group = null;
  onlineUsers(groupId);
}

io.on('connection', (socket) => {
  const imei = socket.data.imei;
  const dev = state.devices.get(imei);
  socket.join('dev:' + imei);
  socket.emit('authenticated', { userId: imei, name: dev.name });

  socket.onAny((name, data) => {
    logEvent(imei, 'socket', name, data);
  });

  socket.on('voice:join', (data) => {
    const gid = data && String(data.groupId);
    const g = groupById(gid);
    if (!g) return;
    if (socket.data.group && socket.data.group !== gid) leaveVoice(socket, socket.data.group);
    socket.join(gid);
    socket.data.group = gid;
    socket.emit('voice:mode_info', { groupId: gid, groupName: g.name, voiceMode: 'ptt' });
    onlineUsers(gid);
  });

  socket.on('voice:leave', (data) => {
    const gid = data && data.groupId !== undefined ? String(data.groupId) : socket.data.group;
    if (gid) leaveVoice(socket, gid);
  });

  socket.on('ptt:request', () => {
    const gid = socket.data.group;
    if (!gid) return socket.emit('ptt:denied', { groupId: null });
    const f = state.floors.get(gid);
    if (f && f.imei !== imei) {
      return socket.emit('ptt:denied', { groupId: gid, speakerId: f.imei, speakerName: state.devices.get(f.imei).name });
    }
    if (f) clearTimeout(f.timer);
    const timer = setTimeout(() => {
      const cur = state.floors.get(gid);
      if (!cur || cur.timer !== timer) return;
      const holder = io.sockets.sockets.get(cur.socketId);
      if (holder) holder.emit('ptt:timeout', { groupId: gid });
      releaseFloor(gid, cur.imei);
    }, state.pttTimeoutMs);
    state.floors.set(gid, { imei, socketId: socket.id, timer });
    socket.emit('ptt:granted', { groupId: gid });
    io.to(gid).emit('ptt:floor_state', { groupId: gid, speakerId: imei, speakerName: dev.name });
  });

  socket.on('ptt:release', () => {
    if (socket.data.group) releaseFloor(socket.data.group, imei);
  });

  socket.on('poc:heartbeat', (data) => { state.heartbeats[imei] = { data: data || null, at: Date.now() }; });
  socket.on('location:update', (data) => { state.locations.push({ imei, via: 'socket', data: data || null, at: Date.now() }); });
  socket.on('poc:emergency', (data) => { state.emergencies.push({ imei, via: 'socket', data: data || null, at: Date.now() }); });

  socket.on('disconnect', () => {
    for (const [gid, f] of state.floors) if (f.socketId === socket.id) releaseFloor(gid, imei);
    if (socket.data.group) onlineUsers(socket.data.group);
  });
});

// ---------- audio WebSocket ----------
const wss = new WebSocketServer({ noServer: true });
const audioConns = new Map(); // groupId -> Set of {ws, imei, groupId, inRem, outRem}

function reject(socket, code, text) {
  socket.write(`HTTP/1.1 ${code} ${text}\r\nConnection: close\r\nContent-Length: 0\r\n\r\n`);
  socket.destroy();
}

server.on('upgrade', (req, socket, head) => {
  const url = new URL(req.url, 'http://x');
  if (url.pathname.startsWith('/socket.io/')) return; // socket.io's own
  if (!url.pathname.startsWith('/audio/')) return reject(socket, 404, 'Not Found');
  const imei = state.tokens.get(url.searchParams.get('token') || '');
  if (!imei || !state.devices.has(imei)) return reject(socket, 401, 'Unauthorized');
  const gid = decodeURIComponent(url.pathname.slice('/audio/'.length));
  if (!groupById(gid)) return reject(socket, 404, 'Not Found');
  wss.handleUpgrade(req, socket, head, (ws) => onAudio(ws, imei, gid));
});

function relay(conn, payload, binary) {
  for (const other of audioConns.get(conn.groupId) || []) {
    if (other !== conn && other.ws.readyState === other.ws.OPEN) other.ws.send(payload, { binary });
  }
}

function onAudio(ws, imei, gid) {
  const conn = { ws, imei, groupId: gid, inRem: Buffer.alloc(0), outRem: Buffer.alloc(0) };
  if (!audioConns.has(gid)) audioConns.set(gid, new Set());
  audioConns.get(gid).add(conn);
  logEvent(imei, 'audio', 'open', { groupId: gid });

  ws.on('message', (data, isBinary) => {
    if (isBinary) {
      const buf = Buffer.isBuffer(data) ? data : Buffer.concat([].concat(data));
      const key = imei + ':' + gid;
      state.audioBytes[key] = (state.audioBytes[key] || 0) + buf.length;
      // 16 kHz -> 8 kHz: average each pair of 16-bit LE samples (4 input bytes -> 2 output bytes).
      const input = Buffer.concat([conn.inRem, buf]);
      const pairs = Math.floor(input.length / 4);
      const down = Buffer.alloc(pairs * 2);
      for (let i = 0; i < pairs; i++) {
        down.writeInt16LE((input.readInt16LE(i * 4) + input.readInt16LE(i * 4 + 2)) >> 1, i * 2);
      }
      conn.inRem = input.subarray(pairs * 4);
      let out = Buffer.concat([conn.outRem, down]);
      while (out.length >= 160) {
        relay(conn, Buffer.from(out.subarray(0, 160)), true);
        out = out.subarray(160);
      }
      conn.outRem = Buffer.from(out);
      return;
    }
    let msg;
    try { msg = JSON.parse(data.toString('utf8')); } catch (e) { return; }
    if (!msg || typeof msg.type !== 'string') return;
    logEvent(imei, 'audio', msg.type, Object.assign({ groupId: gid }, msg));
    if (msg.type === 'ptt_start') {
      conn.inRem = Buffer.alloc(0);
      conn.outRem = Buffer.alloc(0);
      relay(conn, JSON.stringify({ type: 'ptt_start', speakerName: state.devices.get(imei).name }), false);
    } else if (msg.type === 'ptt_stop') {
      relay(conn, JSON.stringify({ type: 'ptt_stop' }), false);
    }
  });
  ws.on('close', (code) => {
    logEvent(imei, 'audio', 'close', { groupId: gid, code });
    const set = audioConns.get(gid);
    if (set) { set.delete(conn); if (!set.size) audioConns.delete(gid); }
  });
  ws.on('error', () => {});
}

server.listen(port, '127.0.0.1', () => {
  console.log(`poc-server listening on port ${server.address().port}`);
});
