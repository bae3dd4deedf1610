// Stand-in for the media server the app talks to: a small working replacement for trying the app
// on this machine, NOT the real server. Node.js, no packages: node stubs/server.js [port]
// Data lives in memory (restart = devices unpaired, sign-ins and new accounts dropped).
const http = require('http'), crypto = require('crypto'), fs = require('fs'), path = require('path');

const PORT = +process.argv[2] || 8080, BASE = `http://127.0.0.1:${PORT}`;
const fileUrl = f => `${BASE}/files/${f}`, IMG = fileUrl('placeholder.png');
const CODES = ['DEMO-2468'], REGISTRATION_OPEN = true;
const USERS = [
  { id: 1, name: 'Ana Demo', email: 'ana@example.com', password: 'demo1234',
    subscriptions: [{ plan: 'premium', starts_at: '2024-01-01T00:00:00Z', ends_at: '2099-12-31T23:59:59Z' }] },
  { id: 2, name: 'Ben Lapsed', email: 'ben@example.com', password: 'demo1234',
    subscriptions: [{ plan: 'basic', starts_at: '2023-01-01T00:00:00Z', ends_at: '2024-01-01T00:00:00Z' }] },
];
const CATEGORIES = [{ id: 1, name: 'Movies' }, { id: 2, name: 'Music' }, { id: 3, name: 'TV' },
  { id: 4, name: 'Library' }, { id: 5, name: 'Gallery' }];
// [id, type, category, title, file under /files/, description]
const MEDIA = [
  [1, 'video', 1, 'Sample Film', 'tone.wav', 'Plays the tone (no video here).'],
  [2, 'video', 1, 'Evening Short', 'tone.wav', 'The tone again.'],
  [3, 'live', 3, 'Tone Radio Live', 'tone.wav', 'The tone, live.'],
  [4, 'live', 3, 'Night Radio', 'tone.wav', 'The tone, live.'],
  [5, 'hls', 3, 'Broken Stream', 'missing.m3u8', 'A stream this server lacks: tries the error report.'],
  [6, 'm3u', 3, 'Demo Channels', 'channels.m3u', '12 channels.'],
  [7, 'audio', 2, 'Test Tone 440 Hz', 'tone.wav', '3 s of 440 Hz.'],
  [8, 'audio', 2, 'Morning Tone', 'tone.wav', 'The tone again.'],
  [9, 'book', 4, 'Stand-in Guide', 'guide.pdf', 'A one-page PDF.'],
  [10, 'book', 4, 'Plain Notes', 'notes.txt', 'Plain text, opened by another app.'],
  [11, 'image', 5, 'Placeholder Picture', 'placeholder.png', 'One colour.'],
  [12, 'audio', 2, 'Evening Tone', 'tone.wav', 'The tone again.'],
];
const ADS = { ad_free: false, interstitial_min_seconds: 60, interstitial_skip_seconds: 5, units: [
  { id: 1, placement: 'home', format: 'image', image_url: IMG, click_url: 'https://example.com/', height: 90 },
  { id: 2, placement: 'detail', format: 'html', height: 90,
    html: '<a href="https://example.com/" onclick="BelvaLin.click()" style="color:#fff">Stand-in HTML ad</a>' },
  { id: 3, placement: 'app_start', format: 'image', image_url: IMG, click_url: 'https://example.com/' },
  { id: 4, placement: 'pre_roll', format: 'html', html: '<p style="color:#fff">Stand-in pre-roll</p>' },
] };
const UPDATE = { version_code: 4, version_name: '1.3.0', mandatory: false, changelog: 'Stand-in update offer.', file: 'update.apk' };

// ── Files, made at start ──
function wav(sec = 3, rate = 8000) {
  const n = sec * rate, b = Buffer.alloc(44 + n * 2);
  b.write('RIFF', 0); b.writeUInt32LE(36 + n * 2, 4); b.write('WAVEfmt ', 8); b.writeUInt32LE(16, 16);
  b.writeUInt16LE(1, 20); b.writeUInt16LE(1, 22); b.writeUInt32LE(rate, 24); b.writeUInt32LE(rate * 2, 28);
  b.writeUInt16LE(2, 32); b.writeUInt16LE(16, 34); b.write('data', 36); b.writeUInt32LE(n * 2, 40);
  for (let i = 0; i < n; i++) b.writeInt16LE(Math.round(9000 * Math.sin(2 * Math.PI * 440 * i / rate)), 44 + i * 2);
  return b;
}
function pdf(text) {
  const s = `BT /F1 18 Tf 40 100 Td (${text}) Tj ET`;
  const objs = ['<< /Type /Catalog /Pages 2 0 R >>', '<< /Type /Pages /Kids [3 0 R] /Count 1 >>',
    '<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 200] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>',
    '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>', `<< /Length ${s.length} >>\nstream\n${s}\nendstream`];
  let out = '%PDF-1.4\n'; const offs = [];
  objs.forEach((o, i) => { offs.push(out.length); out += `${i + 1} 0 obj\n${o}\nendobj\n`; });
  const x = out.length;
  out += `xref\n0 ${objs.length + 1}\n0000000000 65535 f \n` + offs.map(o => `${String(o).padStart(10, '0')} 00000 n \n`).join('');
  return Buffer.from(out + `trailer\n<< /Size ${objs.length + 1} /Root 1 0 R >>\nstartxref\n${x}\n%%EOF\n`, 'latin1');
}
const groups = ['News', 'Music', 'Sports'];
const FILES = {
  'tone.wav': wav(), 'guide.pdf': pdf('Stand-in server: one page.'),
  'notes.txt': Buffer.from('Plain Notes\n\nA non-PDF book served by the stand-in server.\n'),
  'placeholder.png': fs.readFileSync(path.join(__dirname, 'placeholder.png')),
  'channels.m3u': Buffer.from('#EXTM3U\n' + Array.from({ length: 12 }, (_, i) =>
    `#EXTINF:-1 tvg-logo="${IMG}" group-title="${groups[i % 3]}",Channel ${i + 1}\n${fileUrl('tone.wav')}\n`).join('')),
  'update.apk': Buffer.from(`Stand-in update ${UPDATE.version_name}: not a real APK, so the app refuses it.\n`),
};
const MIME = { wav: 'audio/wav', pdf: 'application/pdf', txt: 'text/plain', png: 'image/png', m3u: 'audio/x-mpegurl',
  m3u8: 'application/vnd.apple.mpegurl', apk: 'application/vnd.android.package-archive' };
const mimeOf = f => MIME[f.split('.').pop()];
const LABELS = { video: 'Video', live: 'Live TV', hls: 'Stream', m3u: 'Playlist', audio: 'Audio', book: 'Book', image: 'Image' };

// ── State ──
const devices = {}, sessions = {}, adEvents = [], playbackErrors = [];
const fail = (status, error, message) => { throw Object.assign(new Error(message), { status, error }); };
const hasAccess = u => u.subscriptions.some(s => new Date(s.starts_at) <= Date.now() && Date.now() < new Date(s.ends_at));
const userDto = ({ password, ...u }) => ({ ...u, has_access: hasAccess(u) });
const mediaDto = ([id, type, cat, title, file, description]) => ({ id, title, description, type, type_label: LABELS[type],
  category: CATEGORIES.find(c => c.id === cat), thumbnail_url: IMG,
  thumbnail_fit: type === 'image' ? 'contain' : 'cover', is_live: type === 'live' || type === 'hls',
  playback_url: fileUrl(file), mime_type: mimeOf(file), file_size: FILES[file]?.length });
const findMedia = id => MEDIA.find(m => m[0] === +id) || fail(404, 'not_found', 'No such item.');
const signIn = u => { const token = crypto.randomBytes(24).toString('hex'); sessions[token] = u.id; return { token, user: userDto(u) }; };

function parseM3u(text) {
  const out = []; let inf = null;
  for (const line of text.split(/\r?\n/).map(l => l.trim())) {
    if (line.startsWith('#EXTINF')) {
      const attr = k => (line.match(new RegExp(`${k}="([^"]*)"`)) || [])[1];
      inf = { title: (line.match(/^#EXTINF:[^,"]*(?:"[^"]*"[^,"]*)*,(.*)$/) || [])[1], logo: attr('tvg-logo'), group: attr('group-title') };
    } else if (line && !line.startsWith('#')) {
      out.push({ title: inf?.title?.trim() || line, url: line, logo: inf?.logo, group: inf?.group }); inf = null;
    }
  }
  return out;
}

// ── Routes: [method, path, needs ('device' | 'user' | 'access'), handler(ctx)] ──
const ROUTES = [
  ['POST', /^\/api\/activate$/, null, ({ body }) => {
    const code = String(body.code || '').trim();
    if (!code) fail(422, 'code_required', 'Enter the activation code.');
    if (!CODES.includes(code)) fail(422, 'invalid_code', 'This activation code is not valid.');
    const token = crypto.randomBytes(24).toString('hex');
    devices[token] = body; // device_id, device_name, platform, app_version
    return { device_token: token, expires_at: new Date(Date.now() + 365 * 864e5).toISOString(), registration_enabled: REGISTRATION_OPEN };
  }],
  ['POST', /^\/api\/register$/, 'device', ({ body }) => {
    if (!REGISTRATION_OPEN) fail(403, 'registration_closed', 'Registration is closed.');
    const [name, email, password] = [body.name, body.email, body.password].map(v => String(v || '').trim());
    if (!name || !email || !password) fail(422, 'validation', 'Name, email and password are required.');
    if (USERS.some(u => u.email.toLowerCase() === email.toLowerCase())) fail(422, 'email_taken', 'This email is already registered.');
    const u = { id: Math.max(...USERS.map(u => u.id)) + 1, name, email, password, subscriptions: [] };
    USERS.push(u); return signIn(u);
  }],
  ['POST', /^\/api\/login$/, 'device', ({ body }) => {
    const u = USERS.find(u => u.email.toLowerCase() === String(body.email || '').toLowerCase() && u.password === body.password);
    if (!u) fail(401, 'invalid_credentials', 'Wrong email or password.');
    return signIn(u);
  }],
  ['POST', /^\/api\/logout$/, 'user', ({ token }) => { delete sessions[token]; return { ok: true }; }],
  ['GET', /^\/api\/me$/, 'user', ({ user }) => ({ user: userDto(user) })],
  ['GET', /^\/api\/categories$/, 'access', () => ({ data: CATEGORIES })],
  ['GET', /^\/api\/media$/, 'access', ({ q }) => {
    const search = (q.get('search') || '').toLowerCase(), per = Math.max(1, +q.get('per_page') || 40);
    const hits = MEDIA.filter(m => (!q.get('type') || m[1] === q.get('type')) && (!q.get('category') || m[2] === +q.get('category'))
      && (!search || (m[3] + ' ' + m[5]).toLowerCase().includes(search)));
    const last = Math.max(1, Math.ceil(hits.length / per)), page = Math.max(1, +q.get('page') || 1);
    return { data: hits.slice((page - 1) * per, page * per).map(mediaDto), meta: { current_page: page, last_page: last } };
  }],
  ['GET', /^\/api\/media\/(\d+)$/, 'access', ({ m }) => {
    const item = findMedia(m[1]);
    return { data: mediaDto(item), entries: item[1] === 'm3u' ? parseM3u(FILES[item[4]].toString()) : [] };
  }],
  ['POST', /^\/api\/media\/(\d+)\/playback-error$/, 'user', ({ m, user }) => {
    findMedia(m[1]); playbackErrors.push({ media_id: +m[1], user_id: user.id, at: new Date().toISOString() });
    console.log(`  playback error #${playbackErrors.length}: media ${m[1]} (user ${user.id})`); return { ok: true };
  }],
  ['GET', /^\/api\/ads$/, 'user', () => ADS],
  ['POST', /^\/api\/ads\/(\d+)\/event$/, 'user', ({ m, body, user }) => {
    if (!ADS.units.some(u => u.id === +m[1])) fail(404, 'not_found', 'No such ad.');
    if (!body.type) fail(422, 'validation', 'type is required.');
    adEvents.push({ ad_id: +m[1], type: body.type, user_id: user.id, at: new Date().toISOString() });
    console.log(`  ad event #${adEvents.length}: ad ${m[1]} ${body.type}`); return { ok: true };
  }],
  ['GET', /^\/api\/app\/latest$/, null, ({ q }) => {
    if (!(UPDATE.version_code > (parseInt(q.get('current')) || 0))) return { update_available: false };
    const f = FILES[UPDATE.file], { file, ...offer } = UPDATE;
    return { update_available: true, ...offer, file_size: f.length, sha256: crypto.createHash('sha256').update(f).digest('hex'),
      download_urls: [fileUrl(file)] };
  }],
  ['GET', /^\/api\/app\/config$/, null, () => {
    fail(404, 'not_found', 'This server has no signing key, so it publishes no signed config.');
  }],
];

function sendFile(req, res, name) {
  const f = FILES[name];
  if (!f) fail(404, 'not_found', 'No such file.');
  const h = { 'Content-Type': mimeOf(name), 'Accept-Ranges': 'bytes' }, r = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  let [start, end, status] = [0, f.length - 1, 200];
  if (r) {
    [start, end, status] = r[1] ? [+r[1], r[2] ? Math.min(+r[2], f.length - 1) : f.length - 1, 206] : [Math.max(0, f.length - r[2]), f.length - 1, 206];
    if (start >= f.length || start > end) { res.writeHead(416, { 'Content-Range': `bytes */${f.length}` }); return res.end(); }
    h['Content-Range'] = `bytes ${start}-${end}/${f.length}`;
  }
  h['Content-Length'] = end - start + 1;
  res.writeHead(status, h); res.end(req.method === 'HEAD' ? undefined : f.subarray(start, end + 1));
}

http.createServer((req, res) => {
  let raw = '';
  req.on('data', c => raw += c).on('end', () => {
    const url = new URL(req.url, BASE);
    res.on('finish', () => console.log(`${req.method} ${req.url} ${res.statusCode}`));
    try {
      if ((req.method === 'GET' || req.method === 'HEAD') && url.pathname.startsWith('/files/')) return sendFile(req, res, url.pathname.slice(7));
      let m; const route = ROUTES.find(([meth, re]) => meth === req.method && (m = re.exec(url.pathname)));
      route || fail(404, 'not_found', 'No such endpoint.');
      const ctx = { q: url.searchParams, m, body: {} };
      try { ctx.body = raw ? JSON.parse(raw) : {}; } catch { fail(400, 'bad_json', 'The request body is not JSON.'); }
      if (route[2]) {
        if (!devices[req.headers['x-device-token']]) fail(403, 'device_not_activated', 'This device is not activated.');
        ctx.token = (req.headers.authorization || '').replace(/^Bearer /, '');
        ctx.user = USERS.find(u => u.id === sessions[ctx.token]);
        if (route[2] !== 'device' && !ctx.user) fail(401, 'unauthenticated', 'Please sign in.');
        if (route[2] === 'access' && !hasAccess(ctx.user)) fail(403, 'subscription_required', 'An active subscription is required.');
      }
      const out = JSON.stringify(route[3](ctx));
      res.writeHead(200, { 'Content-Type': 'application/json' }); res.end(out);
    } catch (e) {
      if (!e.status) console.error(e);
      res.writeHead(e.status || 500, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify({ error: e.error || 'server_error', message: e.message }));
    }
  });
}).listen(PORT, '127.0.0.1', () => {
  console.log(`Stand-in media server at ${BASE}  (type this address on the app's Setup screen)`);
  console.log(`Activation code: ${CODES.join(', ')}`);
  USERS.forEach(u => console.log(`Account: ${u.email} / ${u.password}  (${hasAccess(u) ? 'with access' : 'no access'})`));
});
