// Writes the placeholder images the server serves (images/*.png): one solid shape on white each.
// Run once with `node make-images.js`; the PNGs are committed, so the server does not need this.
'use strict';
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');

const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    return c >>> 0;
});
function crc32(buf) {
    let c = 0xffffffff;
    for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
    return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, data) {
    const len = Buffer.alloc(4), crc = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    crc.writeUInt32BE(crc32(Buffer.concat([Buffer.from(type), data])));
    return Buffer.concat([len, Buffer.from(type), data, crc]);
}

// inside(x, y) in coordinates relative to the centre, scaled to -1..1
const SHAPES = {
    circle: (x, y) => x * x + y * y <= 0.64,
    square: (x, y) => Math.abs(x) <= 0.7 && Math.abs(y) <= 0.7,
    triangle: (x, y) => y <= 0.7 && y >= -0.7 && Math.abs(x) <= (y + 0.7) / 2,
    diamond: (x, y) => Math.abs(x) + Math.abs(y) <= 0.8,
};

function png(width, height, shape, rgb) {
    const inside = SHAPES[shape];
    const rows = [];
    for (let y = 0; y < height; y++) {
        const row = Buffer.alloc(1 + width * 3, 255);
        row[0] = 0; // filter: none
        for (let x = 0; x < width; x++) {
            const s = Math.min(width, height) / 2;
            if (inside((x - width / 2) / s, (y - height / 2) / s)) row.set(rgb, 1 + x * 3);
        }
        rows.push(row);
    }
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(width, 0);
    ihdr.writeUInt32BE(height, 4);
    ihdr.set([8, 2, 0, 0, 0], 8); // 8 bit, RGB
    return Buffer.concat([
        Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
        chunk('IHDR', ihdr),
        chunk('IDAT', zlib.deflateSync(Buffer.concat(rows))),
        chunk('IEND', Buffer.alloc(0)),
    ]);
}

const IMAGES = [
    // name, width, height, shape, colour
    ['red-circle', 600, 400, 'circle', [220, 40, 40]],
    ['blue-square', 600, 400, 'square', [40, 90, 200]],
    ['green-triangle', 600, 400, 'triangle', [40, 160, 70]],
    ['orange-diamond', 600, 400, 'diamond', [240, 140, 20]],
    ['purple-circle', 600, 300, 'circle', [130, 50, 170]],
    ['teal-square', 600, 300, 'square', [20, 150, 150]],
    ['yellow-triangle', 200, 200, 'triangle', [230, 200, 20]],
    ['grey-diamond', 200, 200, 'diamond', [120, 120, 120]],
];

const dir = path.join(__dirname, 'images');
fs.mkdirSync(dir, { recursive: true });
for (const [name, w, h, shape, rgb] of IMAGES) {
    fs.writeFileSync(path.join(dir, name + '.png'), png(w, h, shape, rgb));
    console.log('images/' + name + '.png', w + 'x' + h);
}
